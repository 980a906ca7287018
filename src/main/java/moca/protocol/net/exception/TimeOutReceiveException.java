package moca.protocol.net.exception;

/**
 * Thrown when nothing is received within the time given to a receive call.
 */
public class TimeOutReceiveException extends Exception {

	public TimeOutReceiveException(String message) {
		super(message);
	}
}
