/*
 * Builds a share-completed event, setting share id and channel on the builder inherited from
 * BaseEvent.
 */
package co.garlador.garlador;

/**
 * Event of type 'share-completed'.
 */
class ShareCompletedEvent extends BaseEvent {

    private ShareCompletedEvent(String sessionId, String shareId, String channel) {
        super("share-completed", sessionId);
        this.builder.shareId = shareId;
        this.builder.channel = channel;
    }

    /**
     * The constructor is private, so events are made only here.
     */
    public static ShareCompletedEvent create(String sessionId, String shareId, String channel) {
        return new ShareCompletedEvent(sessionId, shareId, channel);
    }

}
