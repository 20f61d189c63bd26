package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stands in for the phone's local message protocol API
 * (com.nokia.mid.s40.io.LocalMessageProtocolConnection), which MicroEmulator does not have; only the
 * members the browser calls. Connector.open("localmsg://server") gives one (see
 * org.microemu.cldc.localmsg.Connection).
 */
public interface LocalMessageProtocolConnection extends Connection {
	LocalMessageProtocolMessage newMessage(byte[] data);

	/** Blocks until the server sends a message, puts it into the given one and returns its length. */
	int receive(LocalMessageProtocolMessage message) throws IOException;

	void send(byte[] data, int offset, int length) throws IOException;
}
