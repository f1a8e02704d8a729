package co.garlador.garlador;

/**
 * Event of type 'preview', sent when preview data of a recording is produced.
 */
class ActionEvent extends BaseEvent {

    private ActionEvent(String sessionId) {
        super("preview", sessionId);
    }

    /**
     * Each call builds a new event of type "preview" for the session.
     */
    public static ActionEvent create(String sessionId) {
        return new ActionEvent(sessionId);
    }
}
