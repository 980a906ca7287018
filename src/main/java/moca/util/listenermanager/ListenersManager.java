/*
 * Keeps MessageListeners in a Vector in the order added and calls each, on the caller's thread,
 * with every message fired.
 */
package moca.util.listenermanager;

import java.util.Vector;

/**
 * Keeps MessageListeners and tells each of them of every message fired.
 */
public class ListenersManager {

	private Vector listeners = new Vector();

	public void addListener(MessageListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(MessageListener listener) {
		this.listeners.remove(listener);
	}

	public void removeAllListeners() {
		this.listeners.clear();
	}

	public void fireDataReceived(Object message) {
		// Copying first means a listener that adds or removes listeners while it is called does
		// not disturb this loop; the change applies from the next message.
		Object[] listeners = this.listeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			((MessageListener) listeners[i]).onReceiveData(message);
		}
	}
}
