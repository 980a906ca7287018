package moca.util.eci;

/**
 * Asks the event server to send (SUBSCRIBE) or to stop sending (UNSUBSCRIBE) the events of a
 * subject, optionally only those whose properties satisfy an SQL expression.
 */
public class Subscription extends Request {

	private String subject = null;
	private String sqlExpression = null;
	private Integer notificationsLimit = ECIConstants.INFINITE;
	private Boolean notifyNegation = Boolean.FALSE;
	private Integer actionType = ECIConstants.SUBSCRIBE;

	public Subscription(String subject, Integer communicationProtocol) {
		this.subject = subject;
		this.setCommunicationProtocol(communicationProtocol);
	}

	public String getSubject() {
		return subject;
	}

	public String getSQLExpression() {
		return sqlExpression;
	}

	public void setSQLExpression(String sqlExpression) {
		this.sqlExpression = sqlExpression;
	}

	public Integer getNotificationsLimit() {
		return notificationsLimit;
	}

	public void setNotificationsLimit(Integer notificationsLimit) {
		this.notificationsLimit = notificationsLimit;
	}

	/**
	 * True when the events whose properties do not satisfy the expression are wanted.
	 */
	public Boolean getNotifyNegation() {
		return notifyNegation;
	}

	public void setNotifyNegation(Boolean notifyNegation) {
		this.notifyNegation = notifyNegation;
	}

	public Integer getActionType() {
		return actionType;
	}

	public void setActionType(Integer actionType) {
		this.actionType = actionType;
	}
}
