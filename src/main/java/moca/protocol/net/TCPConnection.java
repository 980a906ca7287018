/*
 * Opens a socket to an address and writes each object sent as Java serialization over one
 * ObjectOutputStream, so the receiver reads them in order from one stream. open must run before
 * send, since the no-argument constructor leaves both fields null.
 */
package moca.protocol.net;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection that sends Java-serialized objects.
 */
public class TCPConnection {

	private Socket socket = null;
	private ObjectOutputStream output = null;

	public TCPConnection() {
	}

	public TCPConnection(InetSocketAddress address) throws IOException {
		this.open(address);
	}

	public void open(InetSocketAddress address) throws IOException {
		this.socket = new Socket(address.getAddress(), address.getPort());
		this.output = new ObjectOutputStream(this.socket.getOutputStream());
	}

	public void send(Object data) throws IOException {
		this.output.writeObject(data);
		this.output.flush();
	}

	public void close() throws IOException {
		this.socket.close();
	}
}
