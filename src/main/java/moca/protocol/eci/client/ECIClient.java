/*
 * Client side of an event service. Construction checks both addresses and picks TCP or UDP, using
 * TCP when the protocol is null or invalid. It then opens an asynchronous server of that kind on
 * the local address and starts the advertisement thread. Subscribe and unsubscribe calls build
 * Subscription objects that carry the local address and protocol, and each is handed to a
 * SubscriptionDispatcher on its own thread. Listeners are kept per Topic in an
 * EventListenersManager bound to that server. Publishing opens a fresh TCP connection or UDP
 * socket for each message. freeResources stops advertising and releases whichever server was
 * opened.
 */
package moca.protocol.eci.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;

import moca.protocol.eci.client.dispatcher.RequestDispatcher;
import moca.protocol.eci.client.dispatcher.SubscriptionDispatcher;
import moca.protocol.eci.client.listenersmanager.EventListener;
import moca.protocol.eci.client.listenersmanager.EventListenersManager;
import moca.protocol.net.TCPConnection;
import moca.protocol.net.async.tcp.AsyncTCPServer;
import moca.protocol.net.async.udp.AsyncUDPServer;
import moca.protocol.net.exception.TimeOutReceiveException;
import moca.protocol.net.sync.udp.UDPDatagram;
import moca.util.eci.Advertisement;
import moca.util.eci.DataMessage;
import moca.util.eci.ECIConstants;
import moca.util.eci.EventProperties;
import moca.util.eci.SubscriberStatusReply;
import moca.util.eci.SubscriberStatusRequest;
import moca.util.eci.Subscription;
import moca.util.eci.Topic;
import moca.util.listenermanager.ListenersManager;
import moca.util.listenermanager.MessageListener;


public class ECIClient {
	
	
	
	protected InetSocketAddress eventServerAddr = null;
	/**
	 * Replaced during setup by the address the opened server reports, so it holds the server's
	 * real bound address rather than the one passed in.
	 */
	protected InetSocketAddress localAddress = null;
	
	protected AsyncTCPServer tcpServer = null;
	protected AsyncUDPServer udpServer = null;
	
	/**
	 * Chosen once at construction. Subscriptions, status requests and advertisements use it, while
	 * publish uses TCP unless a protocol is given.
	 */
	protected Integer currentCommunicationProtocol = null;

	protected EventListenersManager listenersManager = null;
	protected ListenersManager errorMessagesManager = null;
	protected AdvertisementTimer advertisementThread = null;
	
	/**
	 * Read by AdvertisementTimer before each sleep; it must be true before the timer thread starts
	 * or the loop ends at once.
	 */
	protected boolean enableAdvertisement = false;
	
	public static final Integer TCP = ECIConstants.TCP;
	public static final Integer UDP = ECIConstants.UDP;
	public static final Integer SUBSCRIBE = ECIConstants.SUBSCRIBE;
	public static final Integer UNSUBSCRIBE = ECIConstants.UNSUBSCRIBE;
	/**
	 * Default UDP receive buffer, used whenever the requested size is below 256.
	 */
	protected static final int UDP_SOCKET_BUFFER_SIZE = 9216;
	/**
	 * Sentinel below 256, so constructors that take no buffer size always fall back to
	 * UDP_SOCKET_BUFFER_SIZE.
	 */
	protected static final int INVALID_BUFFER_SIZE = -100;
	 
	
	public ECIClient(Integer protocol, InetSocketAddress eventServerAddress, InetSocketAddress localAddress) throws IOException {
		initECIClient(protocol, eventServerAddress, localAddress, INVALID_BUFFER_SIZE);
	}

	/**
	 * Always uses UDP, whatever the default protocol is; a size of 4096 is kept, while 100 becomes
	 * 9216.
	 */
	public ECIClient(InetSocketAddress eventServerAddress, InetSocketAddress localAddress, int udpSocketBufferSize) throws IOException {
		initECIClient(UDP, eventServerAddress, localAddress, udpSocketBufferSize);
	}

	private ECIClient(Integer protocol, InetSocketAddress eventServerAddress, String localHostAddress) throws IOException {
		
		// Port 0 leaves the port choice to the socket bind; the real address is read back from the
		// server in setUpCommunicationProtocol.
		InetSocketAddress localAddress = new InetSocketAddress(localHostAddress, 0);
		
		this.initECIClient(protocol, eventServerAddress, localAddress, INVALID_BUFFER_SIZE);
	}
	
	/**
	 * Both addresses are checked before anything is opened, so a bad argument throws without
	 * leaving a server or advertisement thread running.
	 */
	private void initECIClient(Integer protocol, InetSocketAddress eventServerAddress, 
			InetSocketAddress localAddress, int udpSocketBufferSize) throws IOException {
		
		if((eventServerAddress == null) || (eventServerAddress.isUnresolved() == true)) {
			throw new IllegalArgumentException("The event server address informed as argument is Invalid.");
		}
		
		if((localAddress == null) || (localAddress.isUnresolved() == true)) {
			throw new IllegalArgumentException("The local Address informed as argument is Invalid.");
		}
		
		this.errorMessagesManager = new ListenersManager(); 
		
		// An unknown protocol is not an error here, unlike in publish; it silently becomes TCP.
		if((protocol == null) || (ECIConstants.isValidProtocol(protocol) == false) ) {
			this.currentCommunicationProtocol = TCP;
		}
		else {
			this.currentCommunicationProtocol = protocol;
		}
	
		// Must precede setUpCommunicationProtocol, which binds its server to getLocalAddress().
		this.setLocalAddress(localAddress);
		
		this.setEventServerAddr(eventServerAddress);
		
		// For example, INVALID_BUFFER_SIZE (-100) becomes 9216, and 255 also becomes 9216.
		if (udpSocketBufferSize < 256) {
			udpSocketBufferSize = UDP_SOCKET_BUFFER_SIZE;
		}
		this.setUpCommunicationProtocol(this.currentCommunicationProtocol, udpSocketBufferSize);

		// Runs last, so the timer only starts once the server exists and localAddress holds its
		// bound address.
		this.enableAdvertisement();
	}
	
	/**
	 * Opens exactly one of the two servers; the other field stays null, which freeResources relies
	 * on.
	 */
	private void setUpCommunicationProtocol(Integer protocol, int udpSocketBufferSize) throws IOException {
		
		AsyncTCPServer tcpServer = null;
		AsyncUDPServer udpServer = null;
		
		// compareTo compares Integer values, so an equal but separately boxed TCP value still
		// matches.
		if(protocol.compareTo(ECIClient.TCP) == 0) {
			tcpServer = new AsyncTCPServer(this.getLocalAddress());
			
			this.setLocalAddress(tcpServer.getLocalAddress());
			
			this.setTcpServer(tcpServer);			
			this.listenersManager = new EventListenersManager(tcpServer);
			
		}
		else {
			udpServer = new AsyncUDPServer(this.getLocalAddress(), udpSocketBufferSize);
			
			this.setLocalAddress(udpServer.getLocalAddress());
			
			this.setUdpServer(udpServer);
			this.listenersManager = new EventListenersManager(udpServer);
		}		
	}
	
	
	/**
	 * A Topic with a null expression registers the listener on the subject alone, matching the
	 * Topic returned by subscribe(subject).
	 */
	public boolean addListener(EventListener listener, Topic topic) {
		
		if(topic == null) {
			throw new IllegalArgumentException("Invalid NULL topic.");
		}
		
		String subject = topic.getSubject();
		String expression = topic.getExpression();
		
		if(expression == null) {
			return this.listenersManager.addListener(listener, subject);			
		}		
		return this.listenersManager.addListener(listener, subject, expression);	
	}
	

	/**
	 * The lookup key follows the same rule as addListener, so pass the same Topic that was used to
	 * add the listener.
	 */
	public boolean removeListener(EventListener listener, Topic topic) {
		
		if(topic == null) {
			throw new IllegalArgumentException("Invalid NULL topic.");
		}
		
		String subject = topic.getSubject();
		String expression = topic.getExpression();
		
		if(expression == null) {
			return this.listenersManager.removeListener(listener, subject);
		}
		
		return this.listenersManager.removeListener(listener, subject, expression);
	}

	
	/**
	 * Removes every listener under the Topic's key; unsubscribe also calls this for its own Topic.
	 */
	public boolean removeListeners(Topic topic) {
		
		if(topic == null) {
			throw new IllegalArgumentException("Invalid NULL topic.");
		}
		
		String subject = topic.getSubject();
		String expression = topic.getExpression();
		
		if(expression == null) {
			return this.listenersManager.removeListeners(subject);
		}
		
		return this.listenersManager.removeListeners(subject, expression);
	}

	public void removeAllListeners() {
		this.listenersManager.removeAllListeners();
	}
	
	public Collection getListeners(Topic topic){
		
		if(topic == null) {
			throw new IllegalArgumentException("Invalid NULL topic.");
		}
		
		String subject = topic.getSubject();
		String expression = topic.getExpression();
		
		// A null subject yields null rather than an exception, unlike the other Topic methods.
		if(subject == null) {
			return null;
		}
		
		if (expression==null){
			return listenersManager.getListeners(subject);
		}
		return this.listenersManager.getListeners(subject, expression);
	}
	
	public void addErrorListener(MessageListener listener) {
		
		if(listener == null) {
			throw new IllegalArgumentException("Listener Argument must be different from NULL.");
		}

		// These listeners live in errorMessagesManager, separate from the event listeners, and can
		// be replaced as a group via setErrorMessageManager.
		this.errorMessagesManager.addListener(listener);
	}
	public void removeErrorListener(MessageListener listener) {
		
		if(listener == null) {
			throw new IllegalArgumentException("Listener Argument must be different from NULL.");
		}
		
		this.errorMessagesManager.removeListener(listener);
	}
	public void removeAllErrorListeners() {
		this.errorMessagesManager.removeAllListeners();
	}
	
	
	public SubscriberStatusReply getSubscriberStatus(String subject) 
	throws TimeOutReceiveException {
		if(subject == null) {
			throw new IllegalArgumentException("Invalid subject. Impossible to set up the request with a NULL subject");
		}		
		// A null expression here selects the subject-only request in getSubStatus.
		return getSubStatus(subject, null); 
	}

	public SubscriberStatusReply getSubscriberStatus(String subject, String expression) 
	throws TimeOutReceiveException {
		if(subject == null || expression == null ) {
			throw new IllegalArgumentException("Invalid NULL argument.");
		}		
		
		return getSubStatus(subject, expression); 
	}
	
	/**
	 * Builds a new RequestDispatcher for each call, from the local and event server addresses, and
	 * passes on its TimeOutReceiveException to the caller.
	 */
	private SubscriberStatusReply getSubStatus(String subject, String expression) 
	throws TimeOutReceiveException {
		
		SubscriberStatusRequest statusRequest = null;
		SubscriberStatusReply statusReply = null;
		
		if(expression==null){
			statusRequest = new SubscriberStatusRequest(subject);
		}
		else{
			statusRequest = new SubscriberStatusRequest(subject, expression);
		}

		// The request carries this client's protocol and bound address so the server can look up
		// this subscriber.
		statusRequest.setCommunicationProtocol(this.getCurrentCommunicationProtocol());
		statusRequest.setSubscriberAddress(this.getLocalAddress());
        
        RequestDispatcher requestDispatcher = new RequestDispatcher(this.getLocalAddress(), this.getEventServerAddr());
		statusReply = requestDispatcher.getSubscriberStatus(statusRequest);
		
		return statusReply; 
	}
	
	/**
	 * Called from AdvertisementTimer's thread; a timeout is thrown to the timer, which logs it and
	 * keeps looping.
	 */
	protected void sendAdvertisement() throws TimeOutReceiveException {
		
		Advertisement advertisement = new Advertisement();
		advertisement.setCommunicationProtocol(this.getCurrentCommunicationProtocol());
		advertisement.setSubscriberAddress(this.getLocalAddress());
		
        RequestDispatcher requestDispatcher = new RequestDispatcher(this.getLocalAddress(), this.getEventServerAddr());
		requestDispatcher.sendAdvertisement(advertisement);
	}
	
	public void enableAdvertisement() {		
		// The guard stops a second call from starting a second timer thread. The period is fixed
		// at 90000 ms here, whatever the timer would accept.
		if(enableAdvertisement == false) {
			// Set before start() so the new thread's first loop check sees true.
			enableAdvertisement = true;
			advertisementThread = new AdvertisementTimer(this, 90000);
			advertisementThread.start();
		}
	}
	 
	public void disableAdvertisement() {
		// Like enableAdvertisement, a second call does nothing, so freeResources may follow it.
		if(enableAdvertisement == true) {
			enableAdvertisement = false;
			// Clearing the flag alone would let a sleeping timer wake and send one more
			// advertisement before its next check; stop() ends the thread at once.
			advertisementThread.stop();
			advertisementThread = null;
		}
	}
	
	public boolean advertisementIsEnabled() {
		return enableAdvertisement;
	}

	/**
	 * Always sends over TCP, even when the client was built for UDP.
	 */
	public void publish(String subject, Object data) throws Exception {
		if(subject == null ) {
			throw new IllegalArgumentException("Impossible to publish the data with a NULL subject");
		}
		if(data == null ) {
			throw new IllegalArgumentException("Invalid argument. The argument data can not be NULL");
		}
		
		DataMessage dataMessage = new DataMessage(subject, data, null);
		
		this.publishData(dataMessage, this.getEventServerAddr(), ECIConstants.TCP);		
	}
	
	public void publish( String subject, EventProperties eventProperties,
						 Object data ) throws Exception {
		
		if(subject == null ) {
			throw new IllegalArgumentException("Impossible to publish the data with a NULL subject");
		}
		if(data == null ) {
			throw new IllegalArgumentException("Invalid argument. The argument data can not be NULL");
		}
		if(eventProperties == null ) {
			throw new IllegalArgumentException("Invalid argument (eventProperties). Impossible to publish the data with a NULL eventProperties");
		}
		
		DataMessage dataMessage = new DataMessage(subject, data, eventProperties);
		
		this.publishData(dataMessage, this.getEventServerAddr(), ECIConstants.TCP);		
	}
	
	public void publish(String subject, Object data, Integer communicationProtocol) throws Exception {
		
		if(subject == null ) {
			throw new IllegalArgumentException("Impossible to publish the data with a NULL subject");
		}
		if(data == null ) {
			throw new IllegalArgumentException("Invalid argument. The argument data can not be NULL");
		}
		// Unlike the constructor, an invalid protocol here throws rather than falling back to TCP.
		if((communicationProtocol == null) || ECIConstants.isValidProtocol(communicationProtocol) == false) {
			throw new IllegalArgumentException("Invalid argument (communicationProtocol). This argument must be different of NULL");
		}
		
		DataMessage dataMessage = new DataMessage(subject, data, null);
		
		this.publishData(dataMessage, this.getEventServerAddr(), communicationProtocol);
		
	}
	
	public void publish(String subject, EventProperties eventProperties, 
					    Object data, Integer communicationProtocol) throws Exception {
		
		if(subject == null ) {
			throw new IllegalArgumentException("Impossible to publish data with a NULL subject");
		}
		if(data == null ) {
			throw new IllegalArgumentException("Invalid argument. The argument data can not be NULL");
		}
		if(eventProperties == null ) {
			throw new IllegalArgumentException("Invalid argument (eventProperties). Impossible to publish data with a NULL eventProperties");
		}
		if((communicationProtocol == null) || ECIConstants.isValidProtocol(communicationProtocol) == false) {
			throw new IllegalArgumentException("Invalid argument (communicationProtocol). This argument must be different of NULL");
		}
		
		DataMessage dataMessage = new DataMessage(subject, data, eventProperties);
		
		this.publishData(dataMessage, this.getEventServerAddr(), communicationProtocol);
		
	}
	
	/**
	 * Callers pass only TCP or a value checked by isValidProtocol; any other value would send
	 * nothing and return normally.
	 */
	private void publishData(DataMessage dataMessage, InetSocketAddress destinationAddress, Integer communicationProtocol) 
	throws Exception {
		
		if(communicationProtocol.compareTo(ECIConstants.TCP) == 0) {
			sendDataViaTCP(dataMessage, destinationAddress);
		}
		else if(communicationProtocol.compareTo(ECIConstants.UDP) == 0) {
			sendDataViaUDP(dataMessage, destinationAddress);
		}
	
	}
	
	/**
	 * Opens one socket per message; the finally block closes it even when serialization or the
	 * send throws.
	 */
	private void sendDataViaUDP(Object data, InetSocketAddress destinationAddress) throws Exception {

		UDPDatagram udpClient = new UDPDatagram();
		try {
			byte[] buffer = UDPDatagram.convertObjectToByteArray(data);
			udpClient.send(buffer, destinationAddress);
		} finally {
			udpClient.closeSocket();
		}
	
	}
	
	/**
	 * Opens one connection per message and closes it in finally, even if send throws.
	 */
	private void sendDataViaTCP(Object data, InetSocketAddress destinationAddress) throws Exception {
		
		TCPConnection tcpClient = new TCPConnection(destinationAddress);
		try {
			tcpClient.send(data);
		} finally {
			tcpClient.close();
		}
	}
	
	/**
	 * A subject-only subscription with no expression or limit set. The returned Topic has a null
	 * expression, which the listener methods treat as the subject-only key.
	 */
	public Topic subscribe(String subject) {
		if(subject == null ) {
			throw new IllegalArgumentException("Impossible to set up the subscription with a NULL subject");
		}
		
		Subscription subscription = new Subscription(subject,this.getCurrentCommunicationProtocol());
		
		subscription.setSubscriberAddress(this.getLocalAddress());
		
		this.sendSubscription(subscription);

		return new Topic(subject,null);
	}

	public Topic subscribe(String subject, String expression) {
		// Defaults the limit to ECIConstants.INFINITE.
		return this.subscribe(subject, expression, ECIConstants.INFINITE);
	}

	public Topic subscribe(String subject, String expression, Integer notificationsNumber) {
		if(subject == null ) {
			throw new IllegalArgumentException("Impossible to set up the subscription with a NULL subject");
		}
		
		if(expression == null ) {
			throw new IllegalArgumentException("Impossible to set up the subscription with NULL SQL Expression");
		}
		
		if(notificationsNumber == null) {
			throw new IllegalArgumentException("NULL value is not accepted as argument to the Notification Number");
		}
		
		// Zero and positive limits pass. Any negative limit is rejected unless it equals the
		// INFINITE sentinel.
		if((notificationsNumber.intValue() < 0) && 
		   (notificationsNumber.intValue() != ECIConstants.INFINITE.intValue())) {
			throw new IllegalArgumentException("Invalid Notification Number");
		}
		
		Subscription sub = new Subscription(subject,this.getCurrentCommunicationProtocol());
		
		sub.setSubscriberAddress(this.getLocalAddress());
		
		sub.setNotificationsLimit(notificationsNumber);
		
        sub.setSQLExpression(expression);

		this.sendSubscription(sub);
		
		return new Topic(subject, expression);

	}

	public Topic subscribe(String subject, String expression, Integer notificationsNumber,
						   Boolean notifyExpressionNegation) {
		
		if(subject == null ) {
			throw new IllegalArgumentException("Impossible to set up the subscription with a NULL subject");
		}
		
		if(expression == null ) {
			throw new IllegalArgumentException("Impossible to set up the subscription with NULL SQL Expression");
		}
		
		if(notificationsNumber == null) {
			throw new IllegalArgumentException("NULL value is not accepted as argument to the Notification Number");
		}
		
		if((notificationsNumber.intValue() < 0) && 
		   (notificationsNumber.intValue() != ECIConstants.INFINITE.intValue()) ) {
			throw new IllegalArgumentException("Invalid Notification Number");
		}

		// Checked last, so a null negation flag is only reported once the other arguments are
		// valid.
		if(notifyExpressionNegation == null) {
			throw new IllegalArgumentException("The argument NotifyExpressionNegation is NULL");
		}
		
		Subscription sub = new Subscription(subject, this.getCurrentCommunicationProtocol());
		
		sub.setSubscriberAddress(this.getLocalAddress());
		
		sub.setNotificationsLimit(notificationsNumber);
		
        sub.setSQLExpression(expression);
        
        sub.setNotifyNegation(notifyExpressionNegation);

        
		this.sendSubscription(sub);
		
		return new Topic(subject, expression);

	}
	
	/**
	 * Unlike the other expression overloads, this one sets no notifications limit on the
	 * Subscription.
	 */
	public Topic subscribe(String subject, String expression, Boolean notifyExpressionNegation) {
	
		if(subject == null ) {
			throw new IllegalArgumentException("Impossible to set up the subscription with a NULL subject");
		}
		
		if(expression == null ) {
			throw new IllegalArgumentException("Impossible to set up the subscription with NULL SQL Expression");
		}
		
		if(notifyExpressionNegation == null) {
			throw new IllegalArgumentException("The argument NotifyExpressionNegation is NULL");
		}
		
		Subscription sub = new Subscription(subject, this.getCurrentCommunicationProtocol());
		
		sub.setSubscriberAddress(this.getLocalAddress());
		
        sub.setSQLExpression(expression);
        
        sub.setNotifyNegation(notifyExpressionNegation);
		
		this.sendSubscription(sub);
		
		return new Topic(subject, expression);
	}
	
	/**
	 * Each call starts its own thread, so the caller returns before anything is sent. Two quick
	 * calls, such as a subscribe followed by an unsubscribe, are not ordered against each other.
	 */
	private void sendSubscription(Subscription sub) {
		
		Thread thread = null;
		SubscriptionDispatcher subDispatcher = null;

		subDispatcher = new SubscriptionDispatcher(this, sub);	
	
		thread = new Thread(subDispatcher);
		thread.start();
	}

	
	public void unsubscribe(Topic topic) {

		if(topic == null) {
			throw new IllegalArgumentException("Invalid NULL topic.");
		}
		
		String subject = topic.getSubject();
		String expression = topic.getExpression();
		
		if(subject == null ) {
			throw new IllegalArgumentException("Impossible to set up the subscription with a NULL subject");
		}
						
		// Built the same way as a subscription, including the expression when present, so the
		// server can match the entry being removed; only the action type differs.
		Subscription sub = new Subscription(subject, this.getCurrentCommunicationProtocol());
		
		if (expression!=null){
			sub.setSQLExpression(expression);
		}
		
		sub.setSubscriberAddress(this.getLocalAddress());
		sub.setActionType(ECIClient.UNSUBSCRIBE);
		
		this.sendSubscription(sub);
		
		// Local listeners are dropped at once, without waiting for the dispatcher thread to
		// deliver the unsubscription.
		removeListeners(new Topic(subject, expression));
	}
	
	/**
	 * Advertising is stopped first, so the timer cannot send using a server address that is being
	 * released.
	 */
	public void freeResources() throws IOException {
		
		this.disableAdvertisement();

		// Only the server opened at construction is non-null, so exactly one of these two branches
		// runs.
		if(this.tcpServer != null) {
			this.tcpServer.freeResources();
		}
		if(this.udpServer != null) {
			this.udpServer.freeResources();
		}
	
	}
	

	
	public InetSocketAddress getEventServerAddr() {
		return this.eventServerAddr;
	}

	protected void setEventServerAddr(InetSocketAddress eventServerAddr) {
		this.eventServerAddr = eventServerAddr;
	}


	public InetSocketAddress getLocalAddress() {
		return this.localAddress;
	}

	/**
	 * Also called during setup to store the bound server address in place of the requested one.
	 */
	protected void setLocalAddress(InetSocketAddress localAddress) {
		this.localAddress = localAddress;
	}
	
	protected AsyncTCPServer getTcpServer() {
		return tcpServer;
	}



	protected void setTcpServer(AsyncTCPServer tcpServer) {
		this.tcpServer = tcpServer;
	}
	

	public AsyncUDPServer getUdpServer() {
		return udpServer;
	}

	protected void setUdpServer(AsyncUDPServer udpServer) {
		this.udpServer = udpServer;
	}

	

	public Integer getCurrentCommunicationProtocol() {
		return currentCommunicationProtocol;
	}

	protected void setCurrentCommunicationProtocol(
			Integer currentCommunicationProtocol) {
		this.currentCommunicationProtocol = currentCommunicationProtocol;
	}

	public ListenersManager getErrorMessageManager() {
		return this.errorMessagesManager;
	}

	/**
	 * Replacing the manager discards error listeners already added to the previous one.
	 */
	public void setErrorMessageManager(ListenersManager errorMessageHandler) {
		this.errorMessagesManager = errorMessageHandler;
	}
	
}
