package moca.protocol.eci.client.listenersmanager;

import moca.protocol.net.async.DataListener;
import moca.protocol.net.async.ReceivedData;

/**
* A listener for receiving events from publishers. It must be registered by means of the
* AsynchronousProtocol class so it can be notified when data is received from a publisher.
*/
public class ProtocolListener implements DataListener {
	EventListenersManager listenersManager;
	
	public ProtocolListener(EventListenersManager listenerManager) {
		this.listenersManager = listenerManager;
	}
	
	/**
	 * Invoked when events are received through the protocol
	 */
	public void onReceiveData(ReceivedData receivedData){
		listenersManager.fireEventReceived(receivedData);
	}
}
