package com.nokia.mid.s40.codec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stands in for the phone's structured-message codec (com.nokia.mid.s40.codec.DataEncoder), which
 * MicroEmulator does not have; only the members the browser calls. The format is this stand-in's
 * own; DataDecoder reads it back. Each element is a kind byte (START, END, STRING or INTEGER), the
 * caller's type code, the name, and for STRING and INTEGER the value.
 */
public final class DataEncoder {
	static final int START = 1;
	static final int END = 2;
	static final int STRING = 3;
	static final int INTEGER = 4;

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(this.bytes);
	private int depth;

	/** Only the "Conv-BEB" codec is known. */
	public DataEncoder(String codec) {
		if (!"Conv-BEB".equals(codec)) {
			throw new IllegalArgumentException("Unknown codec " + codec);
		}
	}

	private void head(int kind, int type, String name) throws IOException {
		this.out.writeByte(kind);
		this.out.writeShort(type);
		this.out.writeUTF(name);
	}

	public void putStart(int type, String name) throws IOException {
		this.head(START, type, name);
		++this.depth;
	}

	public void putEnd(int type, String name) throws IOException {
		if (this.depth == 0) {
			throw new IOException("End without start: " + name);
		}
		this.head(END, type, name);
		--this.depth;
	}

	public void put(int type, String name, String value) throws IOException {
		this.head(STRING, type, name);
		this.out.writeBoolean(value != null);
		if (value != null) {
			this.out.writeUTF(value);
		}
	}

	public void put(int type, String name, long value) throws IOException {
		this.head(INTEGER, type, name);
		this.out.writeLong(value);
	}

	/** The encoded message; every started structure must have ended. */
	public byte[] getData() throws IOException {
		if (this.depth != 0) {
			throw new IOException("Unended structure");
		}
		this.out.flush();
		return this.bytes.toByteArray();
	}
}
