/*
 * Sends one subscription request to the event server on its own thread, choosing TCP or UDP from
 * the client's current communication protocol. Each call opens a fresh connection or socket and
 * closes it in a finally block, even when the send fails. An IOException is logged and passed to
 * the client's error message manager, not thrown.
 */
package moca.protocol.eci.client.dispatcher;

import java.io.IOException;

import moca.protocol.eci.client.ECIClient;
import moca.protocol.net.TCPConnection;
import moca.protocol.net.sync.udp.UDPDatagram;
import moca.util.eci.ECIConstants;
import moca.util.eci.Request;

import org.apache.log4j.Category;

public class SubscriptionDispatcher implements Runnable {

    private ECIClient client = null;

    private Request request = null;

    private static Category cat = Category.getInstance(moca.protocol.eci.client.dispatcher.SubscriptionDispatcher.class.getName());

    public SubscriptionDispatcher(ECIClient client, Request request) {
        super();
        this.client = client;
        this.request = request;
    }

    public void run(){
        this.sendSubscription();
    }

    private void sendSubscription(){
        try {
            // A compareTo result of zero selects TCP; every other protocol value takes the UDP
            // branch.
            if (this.client.getCurrentCommunicationProtocol().compareTo(ECIConstants.TCP) == 0) {
                TCPConnection tcpClient = new TCPConnection();
                tcpClient.open(this.client.getEventServerAddr());
                try {
                    tcpClient.send(this.request);
                } finally {
                    tcpClient.close();
                }
            } else {
                // No reply is awaited over UDP, so the socket only sends and is closed at once.
                UDPDatagram udpClient = new UDPDatagram();
                try {
                    byte[] data = UDPDatagram.convertObjectToByteArray(request);
                    udpClient.send(data, this.client.getEventServerAddr());
                } finally {
                    udpClient.closeSocket();
                }
            }
            // Reached only when the send returned without an IOException.
            if (cat.isInfoEnabled()) {
                String msg = new StringBuffer("The ECIClient has sent a Subscription to the ECIServer with IP Address: ")
                .append(this.client.getEventServerAddr().getAddress().getHostAddress())
                .append(" and Port: ")
                .append(this.client.getEventServerAddr().getPort()).toString();
                cat.info(msg);
            }
        } catch (IOException e) {
            cat.error("The request could not be sent to the ECIServer. ", e);
            // Failures reach the client only through this notification, since run() cannot throw
            // checked exceptions.
            this.client.getErrorMessageManager().fireDataReceived(e);
        }

    }

}
