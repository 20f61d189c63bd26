package com.nokia.mid.s40.codec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stands in for the phone's structured-message codec (com.nokia.mid.s40.codec.DataDecoder), which
 * MicroEmulator does not have; only the members the browser calls. It reads what DataEncoder
 * writes, element by element in order; an element of another kind or type than asked for is an
 * IOException.
 */
public final class DataDecoder {
	private final DataInputStream in;

	public DataDecoder(String codec, byte[] data, int offset, int length) {
		if (!"Conv-BEB".equals(codec)) {
			throw new IllegalArgumentException("Unknown codec " + codec);
		}
		this.in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
	}

	/** Reads the next element's head, checks its kind and type, and returns its name. */
	private String head(int kind, int type) throws IOException {
		int readKind = this.in.readByte();
		int readType = this.in.readShort();
		String name = this.in.readUTF();
		if (readKind != kind || readType != type) {
			throw new IOException("Expected element " + kind + "/" + type + ", found " + readKind + "/" + readType + " " + name);
		}
		return name;
	}

	public String getStart(int type) throws IOException {
		return this.head(DataEncoder.START, type);
	}

	public String getEnd(int type) throws IOException {
		return this.head(DataEncoder.END, type);
	}

	public String getString(int type) throws IOException {
		this.head(DataEncoder.STRING, type);
		return this.in.readBoolean() ? this.in.readUTF() : null;
	}

	public long getInteger(int type) throws IOException {
		this.head(DataEncoder.INTEGER, type);
		return this.in.readLong();
	}
}
