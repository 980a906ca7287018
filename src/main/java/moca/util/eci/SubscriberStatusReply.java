package moca.util.eci;

/**
 * Answers a SubscriberStatusRequest.
 */
public class SubscriberStatusReply extends Reply {

	private boolean subscribed = false;

	public SubscriberStatusReply(boolean subscribed) {
		this.subscribed = subscribed;
	}

	/**
	 * True when the event server holds the subscription asked about.
	 */
	public boolean isSubscribed() {
		return subscribed;
	}
}
