package moca.protocol.net.async;

/**
 * An Object wishing to receive the data that an AsynchronousProtocol receives must implement this
 * interface and register itself on the protocol.
 */
public interface DataListener {

	public void onReceiveData(ReceivedData receivedData);
}
