/*
 * Builds a share-completed-unknown-result event, setting share id and channel on the builder
 * inherited from BaseEvent.
 */
package co.garlador.garlador;

/**
 * Event for a share whose result is unknown.
 */
class ShareCompletedUnknownEvent extends BaseEvent {


    private ShareCompletedUnknownEvent(String sessionId, String shareId, String channel) {
        super("share-completed-unknown-result", sessionId);
        this.builder.shareId = shareId;
        this.builder.channel = channel;
    }

    /**
     * The constructor is private, so events are made only here.
     */
    public static ShareCompletedUnknownEvent create(String sessionId, String shareId, String channel) {
        return new ShareCompletedUnknownEvent(sessionId, shareId, channel);
    }

}
