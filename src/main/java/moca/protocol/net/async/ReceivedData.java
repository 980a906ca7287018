package moca.protocol.net.async;

/**
 * What an AsynchronousProtocol has received: an object over TCP, the bytes of a datagram over UDP.
 */
public class ReceivedData {

	private Object data = null;

	public ReceivedData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return this.data;
	}
}
