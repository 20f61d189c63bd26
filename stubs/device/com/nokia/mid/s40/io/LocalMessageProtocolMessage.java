package com.nokia.mid.s40.io;

/**
 * Stands in for the phone's local message protocol API
 * (com.nokia.mid.s40.io.LocalMessageProtocolMessage), which MicroEmulator does not have; only the
 * member the browser calls.
 */
public interface LocalMessageProtocolMessage {
	byte[] getData();
}
