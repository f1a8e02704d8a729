/*
 * Builds a share-initiated event for a session, giving it a fresh builder that carries the share
 * id.
 */
package co.garlador.garlador;

class ShareInitiatedEvent extends BaseEvent {
	private ShareInitiatedEvent(String sessionId, String shareId) {
		super("share-initiated", sessionId);
		builder = new EventBuilder(sessionId);
		builder.shareId = shareId;
	}

	public static ShareInitiatedEvent create(String sessionId, String shareId) {
		return new ShareInitiatedEvent(sessionId, shareId);
	}
}
