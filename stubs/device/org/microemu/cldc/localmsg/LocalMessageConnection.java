package org.microemu.cldc.localmsg;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

/**
 * Part of the stand-in for the phone's local message protocol: a connection to one local server.
 * The servers there are: "nokia.image-processing" (ImageProcessingService) and "nokia.file-select"
 * (FileSelectService); any other name is not found. Messages from the server queue up until
 * receive takes them.
 */
public final class LocalMessageConnection implements LocalMessageProtocolConnection {
	private final Vector incoming = new Vector();
	private ImageProcessingService service;
	private FileSelectService picker;
	private boolean closed;

	private static final class Message implements LocalMessageProtocolMessage {
		byte[] data;

		Message(byte[] data) {
			this.data = data;
		}

		public byte[] getData() {
			return this.data;
		}
	}

	public LocalMessageConnection(String url, MIDlet midlet) throws IOException {
		String server = url.substring(url.indexOf(':') + 1);
		while (server.startsWith("/")) {
			server = server.substring(1);
		}
		if (server.equals("nokia.image-processing")) {
			this.service = new ImageProcessingService(this);
		} else if (server.equals("nokia.file-select")) {
			this.picker = new FileSelectService(this, midlet);
		} else {
			throw new ConnectionNotFoundException("No local server " + server);
		}
	}

	public LocalMessageProtocolMessage newMessage(byte[] data) {
		return new Message(data);
	}

	public void send(byte[] data, int offset, int length) throws IOException {
		if (this.closed) {
			throw new IOException("Connection closed");
		}
		byte[] copy = new byte[length];
		System.arraycopy(data, offset, copy, 0, length);
		if (this.picker != null) {
			this.picker.handle(copy);
		} else {
			this.service.handle(copy);
		}
	}

	public synchronized int receive(LocalMessageProtocolMessage message) throws IOException {
		while (!this.closed && this.incoming.isEmpty()) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				throw new IOException("Interrupted");
			}
		}
		if (this.closed) {
			throw new IOException("Connection closed");
		}
		byte[] data = (byte[])this.incoming.elementAt(0);
		this.incoming.removeElementAt(0);
		((Message)message).data = data;
		return data.length;
	}

	/** Called by the server to send a message to the client. */
	synchronized void deliver(byte[] data) {
		this.incoming.addElement(data);
		this.notifyAll();
	}

	public synchronized void close() {
		this.closed = true;
		this.notifyAll();
	}
}
