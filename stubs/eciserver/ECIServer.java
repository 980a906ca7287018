/*
 * STAND-IN for the event server that ECIClient talks to, which is not part of this project and
 * can't be had here. It keeps subscriptions, delivers published data to the subscriptions that it
 * matches (SQL expressions are evaluated by ActiveMQ's selector parser), answers subscriber status
 * requests and records advertisements. It listens on one port number for TCP and for UDP.
 * Run: java eciserver.ECIServer <host> <port>
 */
package eciserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import moca.protocol.net.TCPConnection;
import moca.protocol.net.async.DataListener;
import moca.protocol.net.async.ReceivedData;
import moca.protocol.net.async.tcp.AsyncTCPServer;
import moca.protocol.net.async.udp.AsyncUDPServer;
import moca.protocol.net.sync.udp.UDPDatagram;
import moca.util.eci.Advertisement;
import moca.util.eci.DataMessage;
import moca.util.eci.ECIConstants;
import moca.util.eci.Event;
import moca.util.eci.EventProperties;
import moca.util.eci.Request;
import moca.util.eci.SubscriberStatusReply;
import moca.util.eci.SubscriberStatusRequest;
import moca.util.eci.Subscription;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.filter.NonCachedMessageEvaluationContext;
import org.apache.activemq.selector.SelectorParser;

public class ECIServer implements DataListener {

	private final AsyncTCPServer tcpServer;
	private final AsyncUDPServer udpServer;

	private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
	private final Map<String, Integer> notificationsSent = new LinkedHashMap<>();
	/** The time each subscriber address and protocol last advertised itself. */
	private final Map<String, Long> advertisements = new LinkedHashMap<>();

	public ECIServer(InetSocketAddress address) throws IOException {
		tcpServer = new AsyncTCPServer(address);
		udpServer = new AsyncUDPServer(tcpServer.getLocalAddress(), 65507);
		tcpServer.addListener(this);
		udpServer.addListener(this);
	}

	public InetSocketAddress getAddress() {
		return tcpServer.getLocalAddress();
	}

	public synchronized Long getAdvertisementTime(InetSocketAddress subscriberAddress, Integer protocol) {
		return advertisements.get(subscriber(subscriberAddress, protocol));
	}

	public void close() throws IOException {
		tcpServer.freeResources();
		udpServer.freeResources();
	}

	public synchronized void onReceiveData(ReceivedData receivedData) {
		try {
			Object message = receivedData.getData();
			if (message instanceof byte[]) {
				message = UDPDatagram.convertBytesArrayToObject((byte[]) message);
			}
			if (message instanceof Subscription) {
				handle((Subscription) message);
			} else if (message instanceof DataMessage) {
				handle((DataMessage) message);
			} else if (message instanceof SubscriberStatusRequest) {
				handle((SubscriberStatusRequest) message);
			} else if (message instanceof Advertisement) {
				Request advertisement = (Request) message;
				String subscriber = subscriber(advertisement.getSubscriberAddress(), advertisement.getCommunicationProtocol());
				advertisements.put(subscriber, System.currentTimeMillis());
				log("advertisement from " + subscriber);
			} else {
				log("unknown message " + message);
			}
		} catch (Exception e) {
			log("could not handle a message: " + e);
		}
	}

	private void handle(Subscription subscription) throws Exception {
		String key = key(subscription, subscription.getSubject(), subscription.getSQLExpression());
		if (ECIConstants.UNSUBSCRIBE.equals(subscription.getActionType())) {
			boolean removed = subscriptions.remove(key) != null;
			notificationsSent.remove(key);
			log("unsubscribe " + key + (removed ? "" : " (was not subscribed)"));
			return;
		}
		if (subscription.getSQLExpression() != null) {
			SelectorParser.parse(subscription.getSQLExpression());
		}
		subscriptions.put(key, subscription);
		notificationsSent.put(key, 0);
		log("subscribe " + key + " limit " + subscription.getNotificationsLimit()
				+ (subscription.getNotifyNegation() ? " negated" : ""));
	}

	private void handle(DataMessage message) throws Exception {
		log("publish on " + message.getSubject() + ": " + message.getData() + " " + message.getEventProperties());
		Iterator<Map.Entry<String, Subscription>> entries = subscriptions.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, Subscription> entry = entries.next();
			Subscription subscription = entry.getValue();
			if (!subscription.getSubject().equals(message.getSubject())
					|| !matches(subscription, message.getEventProperties())) {
				continue;
			}
			Integer limit = subscription.getNotificationsLimit();
			int sent = notificationsSent.get(entry.getKey());
			if (ECIConstants.INFINITE.equals(limit) || sent < limit) {
				try {
					deliver(new Event(message.getSubject(), message.getData(), message.getEventProperties(), subscription));
					notificationsSent.put(entry.getKey(), ++sent);
					log("  event sent to " + entry.getKey());
				} catch (IOException e) {
					log("  could not deliver to " + entry.getKey() + ": " + e);
				}
			}
			if (!ECIConstants.INFINITE.equals(limit) && sent >= limit) {
				entries.remove();
				notificationsSent.remove(entry.getKey());
				log("  limit reached, dropped " + entry.getKey());
			}
		}
	}

	private void handle(SubscriberStatusRequest request) throws IOException {
		String key = key(request, request.getSubject(), request.getExpression());
		boolean subscribed = subscriptions.containsKey(key);
		UDPDatagram udp = new UDPDatagram();
		udp.send(UDPDatagram.convertObjectToByteArray(new SubscriberStatusReply(subscribed)), request.getClientAddress());
		udp.closeSocket();
		log("status of " + key + ": " + (subscribed ? "subscribed" : "not subscribed"));
	}

	private static boolean matches(Subscription subscription, EventProperties properties) throws Exception {
		if (subscription.getSQLExpression() == null) {
			return true;
		}
		ActiveMQMessage message = new ActiveMQMessage();
		if (properties != null) {
			for (Object name : properties.keySet()) {
				message.setObjectProperty((String) name, properties.get(name));
			}
		}
		NonCachedMessageEvaluationContext context = new NonCachedMessageEvaluationContext();
		context.setMessageReference(message);
		boolean satisfied = SelectorParser.parse(subscription.getSQLExpression()).matches(context);
		return satisfied != subscription.getNotifyNegation().booleanValue();
	}

	private void deliver(Event event) throws IOException {
		Subscription subscription = event.getSubscription();
		if (ECIConstants.UDP.equals(subscription.getCommunicationProtocol())) {
			UDPDatagram udp = new UDPDatagram();
			udp.send(UDPDatagram.convertObjectToByteArray(event), subscription.getSubscriberAddress());
			udp.closeSocket();
		} else {
			TCPConnection tcp = new TCPConnection(subscription.getSubscriberAddress());
			tcp.send(event);
			tcp.close();
		}
	}

	/** Subscriber address, protocol, subject and expression: what tells one subscription from another. */
	private static String key(Request request, String subject, String expression) {
		return subscriber(request.getSubscriberAddress(), request.getCommunicationProtocol())
				+ " " + subject + (expression == null ? "" : " [" + expression + "]");
	}

	private static String subscriber(InetSocketAddress address, Integer protocol) {
		return address + " " + (ECIConstants.UDP.equals(protocol) ? "UDP" : "TCP");
	}

	private static void log(String line) {
		System.out.println("ECIServer: " + line);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java eciserver.ECIServer <host> <port>");
			System.exit(2);
		}
		ECIServer server = new ECIServer(new InetSocketAddress(args[0], Integer.parseInt(args[1])));
		log("stand-in event server listening on " + server.getAddress() + " (TCP and UDP)");
	}
}
