package moca.util.eci;

/**
 * A subject, with the expression of a subscription to it or null.
 */
public class Topic {

	private String subject = null;
	private String expression = null;

	public Topic(String subject, String expression) {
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
