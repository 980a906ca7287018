package moca.protocol.net.async.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import moca.protocol.net.async.AsynchronousProtocol;

import org.apache.log4j.Category;

/**
 * A UDP server that hands the bytes of each datagram it receives to its listeners.
 */
public class AsyncUDPServer extends AsynchronousProtocol {

	private DatagramSocket socket = null;
	private int bufferSize = 0;

	private static Category cat = Category.getInstance(AsyncUDPServer.class.getName());

	/**
	 * Binds the server at once; port 0 binds a free port. Datagrams longer than bufferSize are cut.
	 */
	public AsyncUDPServer(InetSocketAddress localAddress, int bufferSize) throws IOException {
		this.socket = new DatagramSocket(localAddress);
		this.bufferSize = bufferSize;
		this.startReceiving();
	}

	public void run() {
		DatagramPacket packet = new DatagramPacket(new byte[this.bufferSize], this.bufferSize);
		while (!this.socket.isClosed()) {
			try {
				packet.setLength(this.bufferSize);
				this.socket.receive(packet);
				this.fireDataReceived(Arrays.copyOf(packet.getData(), packet.getLength()));
			} catch (IOException e) {
				if (!this.socket.isClosed()) {
					cat.warn("The datagram could not be received. ", e);
				}
			}
		}
	}

	public InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) this.socket.getLocalSocketAddress();
	}

	public void freeResources() {
		this.socket.close();
		this.awaitReceivingEnd();
	}
}
