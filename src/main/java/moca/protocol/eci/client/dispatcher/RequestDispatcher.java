package moca.protocol.eci.client.dispatcher;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import moca.protocol.net.exception.TimeOutReceiveException;
import moca.protocol.net.sync.udp.UDPDatagram;
import moca.util.eci.Advertisement;
import moca.util.eci.AdvertisementReply;
import moca.util.eci.Reply;
import moca.util.eci.Request;
import moca.util.eci.SubscriberStatusReply;
import moca.util.eci.SubscriberStatusRequest;

import org.apache.log4j.Category;

/**
* This class handles the dispatch of Request Objects (such as SubscriberStatusRequest and
* Advertisement) to the ECIServer over UDP and the reception of its replies.
*/
public class RequestDispatcher {

    /**
    * An instance of the UDPDatagram class to work as the UDP transport to send requests to the ECIServer
    */
    private UDPDatagram udpClient = null;

    /**
    * The address of the ECIServer
    */
    private InetSocketAddress eciServerAddress = null;

    /**
    * The replies of the ECIServer hold only classes of moca.util.eci; any other class is refused
    */
    private static final ObjectInputFilter REPLY_FILTER = ObjectInputFilter.Config.createFilter("moca.util.eci.*;!*");

    private static Category cat = Category.getInstance(moca.protocol.eci.client.dispatcher.RequestDispatcher.class.getName());

    /**
    * Constructor, receives the IP address of the desktop where the ECIClient is running and the address of
    * the ECIServer
    *
    * @param localAddress the  client IP Address
    * @param eventServerAddress the ECIServer IP Address
    */
    public RequestDispatcher(InetSocketAddress localAddress, InetSocketAddress eventServerAddress) {
        this.eciServerAddress = eventServerAddress;

        try {
            InetSocketAddress localAddr = new InetSocketAddress(localAddress.getAddress(), 0);
            this.udpClient = new UDPDatagram(localAddr);
        } catch (SocketException e) {
            cat.error("The udp client could not be loaded. ", e);
        }
    }

    /**
    * Sends a SubscriberStatusRequest to the ECIServer and waits for its reply
    *
    * @param statusRequest Subscriber Status Request Object
    * @return the SubscriberStatusReply Object, or null if no such reply was received
    */
    public SubscriberStatusReply getSubscriberStatus(SubscriberStatusRequest statusRequest) throws TimeOutReceiveException {
        Reply reply = null;
        if (statusRequest == null) {
            return null;
        }
        statusRequest.setClientAddress(this.udpClient.getLocalAddress());
        this.sendRequest(statusRequest);
        reply = this.getECIServerReply();
        if (reply instanceof SubscriberStatusReply) {
            return ((SubscriberStatusReply) reply);
        }
        return null;
    }

    /**
    * Send an Advertisement Object to an ECIServer.
    *
    * @param advertisement Advertisement Object
    */
    public void sendAdvertisement(Advertisement advertisement) {
        if (advertisement == null) {
            return;
        }
        advertisement.setClientAddress(this.udpClient.getLocalAddress());
        this.sendRequest(advertisement);
        this.udpClient.closeSocket();
    }

    private void sendRequest(Request request) {
        if (request == null) {
            return;
        }
        try {
            byte[] buffer = UDPDatagram.convertObjectToByteArray(request);
            this.udpClient.send(buffer, this.eciServerAddress);
            if (cat.isDebugEnabled()) {
                if (request instanceof Advertisement) {
                    String msg = new StringBuffer("Advertisement sent to the ECIServer with IP Address: ")
                    .append(this.eciServerAddress.getAddress().getHostAddress())
                    .append(" and Port: ")
                    .append(this.eciServerAddress.getPort()).toString();
                    cat.debug(msg);
                } else if (request instanceof SubscriberStatusRequest) {
                    String msg = new StringBuffer("SubscriberStatusRequest sent to the ECIServer with IP Address: ")
                    .append(this.eciServerAddress.getAddress().getHostAddress())
                    .append(" and Port: ")
                    .append(this.eciServerAddress.getPort()).toString();
                    cat.debug(msg);

                }
            }
        } catch (IOException e) {
            cat.error("Failed to send the request to query the ECIClient status. ", e);
        }
    }

    private Reply getECIServerReply() throws TimeOutReceiveException {
        DatagramPacket data = null;
        Reply reply = null;

        try {
            //Tempo = 5.5 seg
            do {
                data = this.udpClient.nonBlockingReceive(5500L);
            } while (!data.getAddress().equals(this.eciServerAddress.getAddress()));
            if (data != null) {
                reply = (Reply) UDPDatagram.convertBytesArrayToObject(data.getData(), REPLY_FILTER);
                if (cat.isDebugEnabled()) {
                    if (reply instanceof AdvertisementReply) {
                        String msg = new StringBuffer("! AdvertisementReply received from ECIServer with IP Address: ")
                        .append(this.eciServerAddress.getAddress().getHostAddress())
                        .append(" and Port: ")
                        .append(this.eciServerAddress.getPort()).toString();
                        cat.debug(msg);
                    } else if (reply instanceof SubscriberStatusReply) {
                        String msg = new StringBuffer("SubscriberStatusReply received from ECIServer with IP Address: ")
                        .append(this.eciServerAddress.getAddress().getHostAddress())
                        .append(" and Port: ")
                        .append(this.eciServerAddress.getPort()).toString();
                        cat.debug(msg);
                    }
                }
            }

        } catch (ClassNotFoundException e) {
            cat.error("Error in getECIServerReply() - ClassNotFoundException. ", e);
        }catch (IOException e) {
            cat.error("Error in getECIServerReply() - IOException. It was not possible to receive the reply from the ECIServer" , e);
        } finally {
            this.udpClient.closeSocket();
        }
        return reply;
    }
}
