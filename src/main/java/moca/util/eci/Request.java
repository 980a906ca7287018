package moca.util.eci;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * A message from a client to the event server.
 */
public abstract class Request implements Serializable {

	/**
	 * Where a reply goes.
	 */
	private InetSocketAddress clientAddress = null;

	/**
	 * Where and how events are delivered.
	 */
	private InetSocketAddress subscriberAddress = null;
	private Integer communicationProtocol = null;

	public InetSocketAddress getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(InetSocketAddress clientAddress) {
		this.clientAddress = clientAddress;
	}

	public InetSocketAddress getSubscriberAddress() {
		return subscriberAddress;
	}

	public void setSubscriberAddress(InetSocketAddress subscriberAddress) {
		this.subscriberAddress = subscriberAddress;
	}

	public Integer getCommunicationProtocol() {
		return communicationProtocol;
	}

	public void setCommunicationProtocol(Integer communicationProtocol) {
		this.communicationProtocol = communicationProtocol;
	}
}
