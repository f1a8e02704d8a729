package co.garlador.garlador;

/**
 * The builder is created after super(), so any builder the base constructor sets up is replaced
 * here.
 */
class ShareInitiatedEvent extends BaseEvent {
	private ShareInitiatedEvent(String type, String sharedId) {
		super("share-initiated", type);
		builder = new EventBuilder(type);
		builder.shareId = sharedId;
	}

	public static ShareInitiatedEvent create(String type, String sharedId) {
		return new ShareInitiatedEvent(type, sharedId);
	}
}
