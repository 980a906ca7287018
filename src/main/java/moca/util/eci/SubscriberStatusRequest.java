package moca.util.eci;

/**
 * Asks the event server whether it holds the subscriber's subscription to a subject and expression.
 */
public class SubscriberStatusRequest extends Request {

	private String subject = null;
	private String expression = null;

	public SubscriberStatusRequest(String subject) {
		this.subject = subject;
	}

	public SubscriberStatusRequest(String subject, String expression) {
		this.subject = subject;
		this.expression = expression;
	}

	public String getSubject() {
		return subject;
	}

	public String getExpression() {
		return expression;
	}
}
