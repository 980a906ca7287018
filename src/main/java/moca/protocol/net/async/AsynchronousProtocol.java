package moca.protocol.net.async;

import java.util.Vector;

/**
 * A server that receives on a thread of its own and hands each arrival to its DataListeners.
 */
public abstract class AsynchronousProtocol implements Runnable {

	private Vector listeners = new Vector();
	private Thread receivingThread = null;

	public void addListener(DataListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(DataListener listener) {
		this.listeners.remove(listener);
	}

	public void removeAllListener() {
		this.listeners.clear();
	}

	/**
	 * Starts the thread that runs the receiving loop.
	 */
	protected void startReceiving() {
		this.receivingThread = new Thread(this, this.getClass().getSimpleName());
		this.receivingThread.start();
	}

	/**
	 * Waits for the receiving loop to end once its socket is closed: the system frees the port only
	 * then.
	 */
	protected void awaitReceivingEnd() {
		if (Thread.currentThread() == this.receivingThread) {
			return;
		}
		try {
			this.receivingThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	protected void fireDataReceived(Object data) {
		ReceivedData receivedData = new ReceivedData(data);
		Object[] listeners = this.listeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			((DataListener) listeners[i]).onReceiveData(receivedData);
		}
	}
}
