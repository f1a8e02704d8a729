package co.garlador.garlador;

class SessionEndedEvent extends BaseEvent {
    /**
     * Private so that instances are created only through create.
     */
    private SessionEndedEvent(String sessionName) {
        super("session-ended", sessionName);
    }

    public static SessionEndedEvent create(String sessionName) {
        SessionEndedEvent sessionEndedEvent = new SessionEndedEvent(sessionName);
        return sessionEndedEvent;
    }
}
