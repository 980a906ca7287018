package moca.util.eci;

/**
 * Constants shared by the event server and its clients.
 */
public class ECIConstants {

	public static final Integer TCP = Integer.valueOf(1);
	public static final Integer UDP = Integer.valueOf(2);

	public static final Integer SUBSCRIBE = Integer.valueOf(1);
	public static final Integer UNSUBSCRIBE = Integer.valueOf(2);

	/**
	 * A notifications limit that is never reached.
	 */
	public static final Integer INFINITE = Integer.valueOf(-1);

	public static boolean isValidProtocol(Integer protocol) {
		return TCP.equals(protocol) || UDP.equals(protocol);
	}
}
