package moca.util.eci;

/**
 * Published data as the event server delivers it to a subscriber.
 */
public class Event extends DataMessage {

	/**
	 * The subscription that the published data matched.
	 */
	private Subscription subscription = null;

	public Event(String subject, Object data, EventProperties eventProperties, Subscription subscription) {
		super(subject, data, eventProperties);
		this.subscription = subscription;
	}

	public Subscription getSubscription() {
		return subscription;
	}
}
