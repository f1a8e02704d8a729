/*
 * Event named "session-ended" for a session id, built only through the static factory.
 */
package co.garlador.garlador;

class SessionEndedEvent extends BaseEvent {
    private SessionEndedEvent(String sessionId) {
        super("session-ended", sessionId);
    }

    public static SessionEndedEvent create(String sessionId) {
        return new SessionEndedEvent(sessionId);
    }
}
