/*
 * Serializable holder of a subject, the published data and its event properties, all fixed by the
 * constructor and possibly null; Event extends it.
 */
package moca.util.eci;

import java.io.Serializable;

/**
 * Data published on a subject.
 */
public class DataMessage implements Serializable {

	private String subject = null;
	private Object data = null;
	private EventProperties eventProperties = null;

	public DataMessage(String subject, Object data, EventProperties eventProperties) {
		this.subject = subject;
		this.data = data;
		this.eventProperties = eventProperties;
	}

	public String getSubject() {
		return subject;
	}

	public Object getData() {
		return data;
	}

	public EventProperties getEventProperties() {
		return eventProperties;
	}
}
