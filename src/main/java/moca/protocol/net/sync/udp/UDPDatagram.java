package moca.protocol.net.sync.udp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import moca.protocol.net.exception.TimeOutReceiveException;

/**
 * A UDP socket that sends and receives datagrams one at a time, and converts objects to and from
 * the bytes that a datagram carries.
 */
public class UDPDatagram {

	/**
	 * The largest payload of a UDP datagram.
	 */
	private static final int MAX_DATAGRAM_SIZE = 65507;

	private DatagramSocket socket = null;

	/**
	 * Opens the socket on a free port.
	 */
	public UDPDatagram() throws SocketException {
		this.socket = new DatagramSocket();
	}

	public UDPDatagram(InetSocketAddress localAddress) throws SocketException {
		this.socket = new DatagramSocket(localAddress);
	}

	public void send(byte[] data, InetSocketAddress destinationAddress) throws IOException {
		this.socket.send(new DatagramPacket(data, data.length, destinationAddress));
	}

	/**
	 * Waits at most millis milliseconds for a datagram.
	 */
	public DatagramPacket nonBlockingReceive(long millis) throws IOException, TimeOutReceiveException {
		DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM_SIZE], MAX_DATAGRAM_SIZE);
		this.socket.setSoTimeout((int) millis);
		try {
			this.socket.receive(packet);
		} catch (SocketTimeoutException e) {
			throw new TimeOutReceiveException("Nothing was received within " + millis + " ms.");
		}
		return packet;
	}

	public void closeSocket() {
		this.socket.close();
	}

	public InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) this.socket.getLocalSocketAddress();
	}

	public static byte[] convertObjectToByteArray(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream output = new ObjectOutputStream(bytes);
		output.writeObject(object);
		output.close();
		return bytes.toByteArray();
	}

	public static Object convertBytesArrayToObject(byte[] bytes) throws IOException, ClassNotFoundException {
		ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes));
		return input.readObject();
	}

	/**
	 * Like convertBytesArrayToObject(byte[]), but refuses the classes that the filter rejects.
	 */
	public static Object convertBytesArrayToObject(byte[] bytes, ObjectInputFilter filter) throws IOException, ClassNotFoundException {
		ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes));
		input.setObjectInputFilter(filter);
		return input.readObject();
	}
}
