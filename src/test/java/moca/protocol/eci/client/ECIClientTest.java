/*
 * Starts a fresh event server on a free loopback port before every test, builds ECIClients against
 * it, subscribes, publishes and checks which event data reach the listeners, then frees every
 * client and closes the server. Listeners push events into blocking queues that the test thread
 * polls or drains. Delivery is asynchronous, so the tests wait fixed times (settle, received)
 * instead of synchronizing with the client. A few tests point the client at a hand-made UDP socket
 * or at an address where nothing listens, to check replies from another host, timeouts and error
 * listeners.
 */
package moca.protocol.eci.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import eciserver.ECIServer;
import moca.protocol.eci.client.listenersmanager.EventListener;
import moca.protocol.net.exception.TimeOutReceiveException;
import moca.protocol.net.sync.udp.UDPDatagram;
import moca.util.eci.ECIConstants;
import moca.util.eci.Event;
import moca.util.eci.EventProperties;
import moca.util.eci.Request;
import moca.util.eci.SubscriberStatusReply;
import moca.util.eci.Topic;
import moca.util.listenermanager.MessageListener;

public class ECIClientTest {

	private static final InetSocketAddress ANY_LOCAL_PORT = new InetSocketAddress("127.0.0.1", 0);

	private ECIServer server;
	/**
	 * Every client built through client(...) lands here so stop() frees it; a test that calls the
	 * ECIClient constructor itself must add its client by hand, as the UDP test does.
	 */
	private final List<ECIClient> clients = new ArrayList<>();

	@Before
	public void startServer() throws IOException {
		server = new ECIServer(ANY_LOCAL_PORT);
	}

	@After
	public void stop() throws IOException {
		// JUnit runs this even when the test fails, so clients are freed and the server closed
		// after every test, clients first.
		for (ECIClient client : clients) {
			client.freeResources();
		}
		server.close();
	}

	private ECIClient client(Integer protocol, InetSocketAddress eventServer) throws IOException {
		// Passing ANY_LOCAL_PORT as the local address lets the client's own receiving server bind
		// a free port.
		ECIClient client = new ECIClient(protocol, eventServer, ANY_LOCAL_PORT);
		clients.add(client);
		return client;
	}

	private ECIClient client(Integer protocol) throws IOException {
		return client(protocol, server.getAddress());
	}

	private static BlockingQueue<Event> listen(ECIClient client, Topic topic) {
		BlockingQueue<Event> events = new LinkedBlockingQueue<>();
		// The method reference turns the queue into an EventListener; whichever thread delivers,
		// the LinkedBlockingQueue lets the test thread read what arrived.
		client.addListener(events::add, topic);
		return events;
	}

	/** The data of the events that have arrived after half a second. */
	private static List<Object> received(BlockingQueue<Event> events) throws InterruptedException {
		Thread.sleep(500);
		List<Object> data = new ArrayList<>();
		for (Event event : events) {
			data.add(event.getData());
		}
		// Clearing makes the next call on this queue report only what arrives after this one.
		events.clear();
		return data;
	}

	/** Subscriptions travel on a thread of their own: give them time to reach the server. */
	private static void settle() throws InterruptedException {
		Thread.sleep(300);
	}

	private static EventProperties price(double price) {
		EventProperties properties = new EventProperties();
		properties.put("price", Double.valueOf(price));
		return properties;
	}

	/** An address on which nothing listens. */
	private static InetSocketAddress deadAddress() throws IOException {
		// Binding port 0 with backlog 1 finds a free loopback port; leaving the try closes the
		// socket, so the address returned has nothing listening on it and connections to it are
		// refused.
		try (ServerSocket socket = new ServerSocket(0, 1, ANY_LOCAL_PORT.getAddress())) {
			return (InetSocketAddress) socket.getLocalSocketAddress();
		}
	}

	@Test
	public void tcpClientReceivesTheEventsOfItsSubject() throws Exception {
		ECIClient client = client(ECIClient.TCP);
		// A nonzero port shows the client's receiving server bound a real port in place of the 0
		// it was given.
		assertNotEquals(0, client.getLocalAddress().getPort());
		assertNotNull(client.getTcpServer());
		BlockingQueue<Event> events = listen(client, client.subscribe("news"));
		settle();

		client.publish("news", "hello");
		client.publish("sports", "goal");

		// The client is subscribed to news only, so goal, published on sports, must not arrive:
		// after the one news event the queue has to stay empty for half a second.
		Event event = events.poll(2, TimeUnit.SECONDS);
		assertEquals("news", event.getSubject());
		assertEquals("hello", event.getData());
		assertEquals(Arrays.asList(), received(events));
	}

	@Test
	public void udpClientReceivesEventsPublishedOverUdp() throws Exception {
		// The constructor without a protocol argument is expected to give a UDP client, as checked
		// below.
		ECIClient client = new ECIClient(server.getAddress(), ANY_LOCAL_PORT, 100);
		clients.add(client);
		assertEquals(ECIClient.UDP, client.getCurrentCommunicationProtocol());
		assertNotEquals(0, client.getLocalAddress().getPort());
		BlockingQueue<Event> events = listen(client, client.subscribe("news"));
		settle();

		client.publish("news", "one", ECIClient.UDP);
		// The subscription has no expression, so the event without properties and the one with
		// price 1 both arrive, in the order published.
		client.publish("news", price(1), "two", ECIClient.UDP);

		assertEquals(Arrays.asList("one", "two"), received(events));
	}

	@Test
	public void constructorFallsBackToTcpAndRefusesBadAddresses() throws Exception {
		// Null and 99 are neither TCP nor UDP; both are expected to fall back to TCP rather than
		// fail, while a null event server or an unresolved local address throws
		// IllegalArgumentException.
		assertEquals(ECIClient.TCP, client(null).getCurrentCommunicationProtocol());
		assertEquals(ECIClient.TCP, client(99).getCurrentCommunicationProtocol());
		assertThrows(IllegalArgumentException.class, () -> client(ECIClient.TCP, null));
		assertThrows(IllegalArgumentException.class,
				() -> new ECIClient(ECIClient.UDP, server.getAddress(), InetSocketAddress.createUnresolved("nowhere", 0)));
	}

	@Test
	public void expressionSubscriptionReceivesOnlyMatchingEvents() throws Exception {
		ECIClient client = client(ECIClient.UDP);
		Topic cheap = client.subscribe("quotes", "price < 10");
		BlockingQueue<Event> events = listen(client, cheap);
		settle();

		// Price 5 satisfies price < 10 and is delivered; price 25 does not and is dropped.
		client.publish("quotes", price(5), "cheap");
		client.publish("quotes", price(25), "dear");

		assertEquals(Arrays.asList("cheap"), received(events));
	}

	@Test
	public void notificationsLimitStopsDelivery() throws Exception {
		ECIClient client = client(ECIClient.TCP);
		// -2 is a negative limit other than INFINITE (-1) and is expected to be refused at once.
		assertThrows(IllegalArgumentException.class, () -> client.subscribe("quotes", "price > 0", -2));
		BlockingQueue<Event> events = listen(client, client.subscribe("quotes", "price > 0", 2));
		settle();

		// Prices 1, 2 and 3 all satisfy price > 0, but with a limit of 2 the server drops the
		// subscription once its sent count reaches 2, so quote 3 is never delivered.
		for (int i = 1; i <= 3; i++) {
			client.publish("quotes", price(i), "quote " + i);
		}

		assertEquals(Arrays.asList("quote 1", "quote 2"), received(events));
	}

	@Test
	public void negatedSubscriptionsReceiveTheEventsThatDoNotMatch() throws Exception {
		ECIClient client = client(ECIClient.TCP);
		// One subscription passes INFINITE explicitly, the other leaves the limit out; both ask
		// for negation.
		BlockingQueue<Event> limited = listen(client, client.subscribe("a", "price < 10", ECIConstants.INFINITE, Boolean.TRUE));
		BlockingQueue<Event> unlimited = listen(client, client.subscribe("b", "price < 10", Boolean.TRUE));
		settle();

		// With negation the match flips: price 5 satisfies price < 10 and is held back, price 25
		// fails it and is delivered. Each subscription has its own subject, so each queue gets
		// only the dear of its own subject.
		for (String subject : new String[] {"a", "b"}) {
			client.publish(subject, price(5), "cheap");
			client.publish(subject, price(25), "dear");
		}

		assertEquals(Arrays.asList("dear"), received(limited));
		assertEquals(Arrays.asList("dear"), received(unlimited));
	}

	@Test
	public void unsubscribeStopsDeliveryAndRemovesTheListeners() throws Exception {
		ECIClient client = client(ECIClient.TCP);
		Topic topic = client.subscribe("news", "price > 0");
		BlockingQueue<Event> events = listen(client, topic);
		settle();
		client.publish("news", price(1), "before");
		assertEquals(Arrays.asList("before"), received(events));

		client.unsubscribe(topic);
		// Unsubscribing is expected to drop the topic's listeners too: getListeners gives null,
		// not an empty list.
		assertNull(client.getListeners(topic));
		// The wait lets the unsubscription reach the server; the fresh listener then shows the
		// server no longer delivers, not just that the old listener was removed.
		settle();
		events = listen(client, topic);
		client.publish("news", price(1), "after");

		assertEquals(Arrays.asList(), received(events));
	}

	@Test
	public void listenersAreKeptByTopic() throws Exception {
		ECIClient client = client(ECIClient.TCP);
		// Topics built by hand: the same subject, one with no expression and one with price > 0,
		// which the client keeps apart.
		Topic subject = new Topic("news", null);
		Topic filtered = new Topic("news", "price > 0");
		EventListener first = event -> { };
		EventListener second = event -> { };
		client.addListener(first, subject);
		client.addListener(second, subject);
		client.addListener(first, filtered);

		// Listeners of a topic come back in the order added; first being also on filtered does not
		// show here.
		assertEquals(Arrays.asList(first, second), new ArrayList<>(client.getListeners(subject)));
		client.removeListener(first, subject);
		assertEquals(Arrays.asList(second), new ArrayList<>(client.getListeners(subject)));
		client.removeListeners(filtered);
		assertNull(client.getListeners(filtered));
		client.removeAllListeners();
		// After removeAllListeners, a topic that had listeners gives null.
		assertNull(client.getListeners(subject));

		// a listener added after all were removed is told of events again
		client.subscribe("news");
		// subject is a separate Topic object from the one subscribe returned, yet it is expected
		// to receive the subscription's events, so topics are expected to match by subject and
		// expression rather than by identity.
		BlockingQueue<Event> events = listen(client, subject);
		settle();
		client.publish("news", "again");
		assertEquals(Arrays.asList("again"), received(events));
	}

	@Test
	public void subscriberStatusFollowsSubscribeAndUnsubscribe() throws Exception {
		ECIClient client = client(ECIClient.TCP);
		Topic subject = client.subscribe("news");
		client.subscribe("news", "price > 0");
		settle();

		assertTrue(client.getSubscriberStatus("news").isSubscribed());
		assertTrue(client.getSubscriberStatus("news", "price > 0").isSubscribed());
		// Status is per subject and expression: price > 1 was never subscribed, though price > 0
		// on the same subject was.
		assertFalse(client.getSubscriberStatus("news", "price > 1").isSubscribed());

		client.unsubscribe(subject);
		settle();
		// Only the expression-less subscription was removed, so the status of news alone turns
		// false while price > 0 on news still stands.
		assertFalse(client.getSubscriberStatus("news").isSubscribed());
	}

	@Test
	public void subscriberStatusIgnoresRepliesFromAnotherHost() throws Exception {
		// A bare UDP socket plays the event server, so the test controls what answers come back
		// and from where.
		DatagramSocket eventServer = new DatagramSocket(ANY_LOCAL_PORT);
		ECIClient client = client(ECIClient.TCP, (InetSocketAddress) eventServer.getLocalSocketAddress());
		new Thread(() -> {
			try (DatagramSocket otherHost = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
				DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
				eventServer.receive(packet);
				// The status request arrives here over UDP even though the client uses TCP for
				// events, and its client address is where replies must go. The whole buffer goes
				// to deserialization, which reads only the object and leaves the zeros after it.
				InetSocketAddress asker = ((Request) UDPDatagram.convertBytesArrayToObject(packet.getData())).getClientAddress();
				for (DatagramSocket sender : Arrays.asList(otherHost, eventServer)) {
					byte[] reply = UDPDatagram.convertObjectToByteArray(new SubscriberStatusReply(sender == otherHost));
					sender.send(new DatagramPacket(reply, reply.length, asker));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();

		assertFalse(client.getSubscriberStatus("news").isSubscribed());
		eventServer.close();
	}

	@Test
	public void subscriberStatusTimesOutWhenNoServerAnswers() throws Exception {
		ECIClient client = client(ECIClient.TCP, deadAddress());
		long start = System.currentTimeMillis();

		// No server answers at the dead address, so the client is expected to give up with
		// TimeOutReceiveException, and not before 5000 ms have passed.
		assertThrows(TimeOutReceiveException.class, () -> client.getSubscriberStatus("news"));
		assertTrue(System.currentTimeMillis() - start >= 5000);
	}

	@Test
	public void advertisementTimerAdvertisesWhileEnabled() throws Exception {
		ECIClient client = client(ECIClient.UDP);
		// Advertisement is expected to be enabled on a new client.
		assertTrue(client.advertisementIsEnabled());
		new AdvertisementTimer(client, 50).start();
		Thread.sleep(500);

		// The server keys advertisements by subscriber address and protocol, so a time recorded
		// under the client's local address and UDP shows that the timer advertised within the half
		// second.
		assertNotNull(server.getAdvertisementTime(client.getLocalAddress(), ECIClient.UDP));
		client.disableAdvertisement();
		assertFalse(client.advertisementIsEnabled());
	}

	@Test
	public void errorListenersAreToldWhenASubscriptionCannotBeSent() throws Exception {
		// Nothing listens at the dead address, so sending a subscription fails. The IOException is
		// expected to reach the error listeners from the thread that sends subscriptions, hence
		// the poll with a timeout.
		ECIClient client = client(ECIClient.TCP, deadAddress());
		BlockingQueue<Object> told = new LinkedBlockingQueue<>();
		BlockingQueue<Object> removed = new LinkedBlockingQueue<>();
		client.addErrorListener(told::add);
		MessageListener removedListener = removed::add;
		client.addErrorListener(removedListener);
		client.removeErrorListener(removedListener);

		client.subscribe("news");
		assertTrue(told.poll(2, TimeUnit.SECONDS) instanceof IOException);

		// With no error listeners left, the second failure reaches nobody; the half-second wait
		// gives it time to happen. The removed listener was gone before the first failure too.
		client.removeAllErrorListeners();
		client.subscribe("news");
		Thread.sleep(500);
		assertTrue(told.isEmpty());
		assertTrue(removed.isEmpty());
	}

	@Test
	public void freeResourcesStopsAdvertisingAndClosesTheLocalServer() throws Exception {
		ECIClient tcp = client(ECIClient.TCP);
		ECIClient udp = client(ECIClient.UDP);
		udp.disableAdvertisement();
		tcp.freeResources();
		udp.freeResources();

		// Freeing a client is expected to stop its advertising.
		assertFalse(tcp.advertisementIsEnabled());
		// Both binds succeed only if freeResources released the ports; a port still held would
		// throw BindException and fail the test.
		new ServerSocket().bind(tcp.getLocalAddress());
		new DatagramSocket(udp.getLocalAddress()).close();
	}
}
