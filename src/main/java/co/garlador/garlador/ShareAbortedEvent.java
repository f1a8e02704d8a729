/*
 * Builds a share-aborted event, setting share id and channel on the builder inherited from
 * BaseEvent.
 */
package co.garlador.garlador;

/**
 * Event of type 'share-aborted'.
 */
class ShareAbortedEvent extends BaseEvent {

    private ShareAbortedEvent(String sessionId, String shareId, String channel) {
        super("share-aborted", sessionId);
        this.builder.shareId = shareId;
        this.builder.channel = channel;
    }

    /**
     * The constructor is private, so events are made only here.
     */
    public static ShareAbortedEvent create(String sessionId, String shareId, String channel) {
        return new ShareAbortedEvent(sessionId, shareId, channel);
    }

}
