package moca.protocol.net.async.tcp;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import moca.protocol.net.async.AsynchronousProtocol;

import org.apache.log4j.Category;

/**
 * A TCP server that reads the objects that each connection sends (see TCPConnection) and hands
 * them to its listeners.
 */
public class AsyncTCPServer extends AsynchronousProtocol {

	private ServerSocket serverSocket = null;

	private static Category cat = Category.getInstance(AsyncTCPServer.class.getName());

	/**
	 * Binds the server at once; port 0 binds a free port.
	 */
	public AsyncTCPServer(InetSocketAddress localAddress) throws IOException {
		this.serverSocket = new ServerSocket();
		this.serverSocket.bind(localAddress);
		this.startReceiving();
	}

	public void run() {
		while (!this.serverSocket.isClosed()) {
			try (Socket socket = this.serverSocket.accept();
				 ObjectInputStream input = new ObjectInputStream(socket.getInputStream())) {
				while (true) {
					this.fireDataReceived(input.readObject());
				}
			} catch (EOFException e) {
				// the sender has closed its connection
			} catch (IOException | ClassNotFoundException e) {
				if (!this.serverSocket.isClosed()) {
					cat.warn("The data received over TCP could not be read. ", e);
				}
			}
		}
	}

	public InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) this.serverSocket.getLocalSocketAddress();
	}

	public void freeResources() throws IOException {
		this.serverSocket.close();
		this.awaitReceivingEnd();
	}
}
