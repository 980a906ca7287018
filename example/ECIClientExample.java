/*
 * Subscribes to quotes twice, once for every event and once only where price < 10, publishes three
 * quotes alternating TCP and UDP, and prints what each listener gets. It then asks the event
 * server about both subscriptions before and after unsubscribing. The half-second sleeps give
 * subscriptions, events and unsubscriptions time to travel before the next step relies on them.
 */
import java.net.InetSocketAddress;

import moca.protocol.eci.client.ECIClient;
import moca.protocol.eci.client.listenersmanager.EventListener;
import moca.util.eci.EventProperties;
import moca.util.eci.Topic;

/**
 * Subscribes to a subject, with and without an SQL expression, publishes over TCP and UDP, prints
 * what arrives and what the event server says of the subscriptions, then unsubscribes.
 * Run: java ECIClientExample <event server host> <event server port>
 */
public class ECIClientExample {

	public static void main(String[] args) throws Exception {
		InetSocketAddress server = new InetSocketAddress(args[0], Integer.parseInt(args[1]));
		// Port 0 lets the system pick the port on which this client receives events.
		ECIClient client = new ECIClient(ECIClient.TCP, server, new InetSocketAddress("localhost", 0));
		System.out.println("client receives events on " + client.getLocalAddress());

		Topic all = client.subscribe("quotes");
		Topic cheap = client.subscribe("quotes", "price < 10");
		client.addListener(listener("all quotes"), all);
		client.addListener(listener("price < 10"), cheap);
		Thread.sleep(500);

		double[] prices = {5, 25, 8};
		for (int i = 0; i < prices.length; i++) {
			EventProperties properties = new EventProperties();
			properties.put("price", Double.valueOf(prices[i]));
			// Even i goes over TCP, odd over UDP: quotes 0 and 2 (prices 5 and 8, both under 10)
			// go by TCP, quote 1 (price 25) by UDP.
			Integer protocol = (i % 2 == 0) ? ECIClient.TCP : ECIClient.UDP;
			System.out.println("publishing quote " + i + " " + properties + " over " + (protocol == ECIClient.TCP ? "TCP" : "UDP"));
			client.publish("quotes", properties, "quote " + i, protocol);
		}
		Thread.sleep(500);

		System.out.println("subscribed to quotes: " + client.getSubscriberStatus("quotes").isSubscribed());
		System.out.println("subscribed to quotes [price < 10]: " + client.getSubscriberStatus("quotes", "price < 10").isSubscribed());
		client.unsubscribe(all);
		client.unsubscribe(cheap);
		Thread.sleep(500);
		System.out.println("after unsubscribe, subscribed to quotes: " + client.getSubscriberStatus("quotes").isSubscribed());
		client.freeResources();
	}

	private static EventListener listener(final String label) {
		return event -> System.out.println("[" + label + "] received on " + event.getSubject() + ": "
				+ event.getData() + " " + event.getEventProperties());
	}
}
