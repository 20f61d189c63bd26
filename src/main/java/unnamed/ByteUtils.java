/*
 * Packs and unpacks big-endian integers in byte arrays, copies and joins arrays, and reads
 * streams, files and jar resources into byte arrays. It also parses a small bookmark file from the
 * device's private file folder. The read and write helpers take an offset, and the writers return
 * the offset just past what they wrote, so calls can be chained to build a record.
 * loadBookmarkPairs reads its file through readFileBytes, which deletes the file once it has been
 * read.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ByteUtils {
    /**
     * The high byte is not masked, so the result is sign-extended: the bytes 0xFF 0xFE give -2,
     * not 65534.
     */
    public static final int readShort(byte[] data, int offset) {
        return data[offset] << 8 | data[offset + 1] & 0xff;
    }

    /**
     * Each byte is masked before shifting in, so negative bytes do not spread sign bits. offset is
     * a local copy, so the caller's value is unchanged.
     */
    public static final int readInt(byte[] data, int offset) {
        int result = 0;

        for (int i = 0; i < 4; i++) {
            result = result << 8 | 0xff & data[offset++];
        }

        return result;
    }

    public static final long readLong(byte[] data, int offset) {
        long result = 0;

        for (int i = 0; i < 8; i++) {
            result = result << 8 | 0xff & data[offset++];
        }

        return result;
    }

    /**
     * Keeps only the low 16 bits of value and returns offset + 2.
     */
    public static final int writeShort(int value, byte[] data, int offset) {
        short val = (short) value;
        data[offset++] = (byte) ((0xFF00 & val) >>> 0x8);
        data[offset++] = (byte) ((0x00FF & val) >>> 0);
        return offset;
    }

    public static final int writeInt(int value, byte[] data, int offset) {
        data[offset++] = (byte) ((0xFF000000 & value) >>> 0x18);
        data[offset++] = (byte) ((0x00FF0000 & value) >>> 0x10);
        data[offset++] = (byte) ((0x0000FF00 & value) >>> 0x8);
        data[offset++] = (byte) ((0x000000FF & value) >>> 0);
        return offset;
    }

    /**
     * Writes the high 32 bits first, then the low 32, eight bytes in all; returns offset + 8.
     */
    public static final int writeLong(long value, byte[] data, int offset) {
        int high = (int) (value >>> 32);
        data[offset++] = (byte) ((0xFF000000 & high) >>> 0x18);
        data[offset++] = (byte) ((0x00FF0000 & high) >>> 0x10);
        data[offset++] = (byte) ((0x0000FF00 & high) >>> 0x8);
        data[offset++] = (byte) ((0x000000FF & high) >>> 0);
        data[offset++] = (byte) ((0xFF000000L & value) >>> 0x18);
        data[offset++] = (byte) ((0x00FF0000L & value) >>> 0x10);
        data[offset++] = (byte) ((0x0000FF00L & value) >>> 0x8);
        data[offset++] = (byte) ((0x000000FFL & value) >>> 0);
        return offset;
    }

    /**
     * Each char is cut to its low byte, so only characters below 256 survive intact. One byte per
     * character, with no length prefix.
     */
    public static final int writeAsciiString(String s, byte[] data, int offset) {
        for (int i = 0; i < s.length(); i++) {
            data[offset++] = (byte) s.charAt(i);
        }

        return offset;
    }

    public static final byte[] copyRange(byte[] source, int start, int length) {
        byte[] result;
        System.arraycopy(source, start, result = new byte[length], 0, length);
        return result;
    }

    /**
     * Compares the first length bytes. If either array is shorter, the caught index exception
     * makes the result false rather than an error. A length of 0 gives true.
     */
    public static final boolean prefixMatches(byte[] data, byte[] prefix, int length) {
        try {
            for (int i = 0; i < length; i++) {
                if (data[i] != prefix[i]) {
                    return false;
                }
            }

            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Reads in pieces of at most 768 bytes until size is filled or the stream returns less than 1.
     * Returns the number of bytes actually read, which can be short. Example: 2000 bytes come in
     * as 768, 768, 464.
     */
    public static final int readFully(InputStream in, byte[] b, int pos, int size) throws IOException {
        int read;
        int bytesRead = 0;

        while (size > 0) {
            if ((read = in.read(b, pos, size <= 768 ? size : 768)) < 1) {
                return bytesRead;
            }

            bytesRead += read;
            size -= read;
            pos += read;
        }

        return bytesRead;
    }

    /**
     * A null is treated as empty. Two empty inputs give null, not a zero-length array; otherwise a
     * new array is always returned.
     */
    public static final byte[] concat(byte[] a, byte[] b) {
        int aLen = a == null ? 0 : a.length;
        int bLen = b == null ? 0 : b.length;
        if (aLen == 0 && bLen == 0) {
            return null;
        } else {
            byte[] result = new byte[aLen + bLen];
            if (aLen > 0) {
                System.arraycopy(a, 0, result, 0, aLen);
            }

            if (bLen > 0) {
                System.arraycopy(b, 0, result, aLen, bLen);
            }

            return result;
        }
    }

    /**
     * Returns null for null or empty input.
     */
    public static final byte[] copyOf(byte[] data) {
        if (data != null && data.length != 0) {
            byte[] result = new byte[data.length];
            System.arraycopy(data, 0, result, 0, data.length);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Cached Class used as the anchor for getResourceAsStream in readResource.
     */
    public static Class inputStreamClass;

    /**
     * Layout: byte 0 is the version (above 1 is rejected), byte 1 is the entry count n, then n
     * pairs, each with a two-byte big-endian length followed by UTF-8 bytes. Returns 2n strings
     * alternating key and value. The result is null when the private-folder property is missing or
     * empty, when the file cannot be read, or when the data is short. A count byte above 127 is
     * negative and ends in NegativeArraySizeException, which is caught and gives null.
     */
    public static final String[] loadBookmarkPairs() {
        String path;
        if ((path = System.getProperty("fileconn.dir.private")) != null && !path.equals("")) {
            if (!path.endsWith("/")) {
                path = path + "/";
            }

            path = path + "recv_bmk.tmp";

            try {
                byte[] fileData;
                if ((fileData = readFileBytes(path, true))[0] > 1) {
                    throw new IOException("Unsupported file version");
                }

                String[] result = new String[fileData[1] * 2];
                short offset = 2;

                // Entries are pairs of length-prefixed UTF-8 strings; an empty value falls back to the key
                for (int i = 0; i < fileData[1] * 2; i += 2) {
                    short keyLen = (short) ((fileData[offset] << 8) + (fileData[offset + 1] & 0xff));
                    offset += 2;
                    result[i] = new String(fileData, offset, keyLen, "UTF8");
                    // offset is moved past the key inside the index expression, before the value's
                    // length is read.
                    short valLen = (short) ((fileData[offset += keyLen] << 8) + (fileData[offset + 1] & 0xff));
                    offset += 2;
                    result[i + 1] = new String(fileData, offset, valLen, "UTF8");
                    offset += valLen;
                    if (result[i + 1].equals("")) {
                        result[i + 1] = result[i];
                    }
                }

                return result;
            } catch (IOException e) {
                return null;
            } catch (ArrayIndexOutOfBoundsException e) {
                return null;
            } catch (NegativeArraySizeException e) {
                return null;
            } catch (SecurityException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The connection is opened read-write only when the file is to be deleted. Files over 65536
     * bytes are refused. Deletion happens only after the read succeeded, and the connection is
     * closed in finally on every path.
     */
    public static final byte[] readFileBytes(String url, boolean delete) throws IOException, SecurityException {
        FileConnection fileConn = null;
        int mode = delete ? Connector.READ_WRITE : Connector.READ;

        try {
            if (!(fileConn = (FileConnection) Connector.open(url, mode)).exists()) {
                throw new IOException(url + " doesn't exist");
            }

            if (fileConn.isDirectory()) {
                throw new IOException(url + " is a directory");
            }

            long fileSize;
            if ((fileSize = fileConn.fileSize()) > 65536L) {
                throw new IOException(url + " (" + fileSize + " bytes) is too large. Max file size is " + 65536 + " bytes.");
            }

            byte[] data = new byte[(int) fileSize];
            DataInputStream stream = fileConn.openDataInputStream();

            try {
                stream.read(data);
            } finally {
                stream.close();
            }

            if (delete) {
                fileConn.delete();
            }

            return data;
        } finally {
            if (fileConn != null) {
                fileConn.close();
            }
        }
    }

    /**
     * Loads from the jar root by adding a leading slash, copying in 1 KB blocks. Any exception
     * gives null; a missing resource yields a null stream, and the resulting exception also ends
     * in null.
     */
    public static final byte[] readResource(String name) {
        byte[] result;

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            InputStream input = (inputStreamClass == null
                    ? (inputStreamClass = loadClass("java.io.InputStream"))
                    : inputStreamClass
            ).getResourceAsStream("/" + name);

            try {
                for (int bytesRead = input.read(buffer); bytesRead > 0; bytesRead = input.read(buffer)) {
                    output.write(buffer, 0, bytesRead);
                }

                result = output.toByteArray();
            } finally {
                input.close();
                output.close();
            }
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

    /**
     * Returns a new array of twice the length with the old contents at the front; a zero-length
     * array stays at zero length.
     */
    public static final byte[] doubleCapacity(byte[] data) {
        byte[] doubled;
        System.arraycopy(data, 0, doubled = new byte[data.length * 2], 0, data.length);
        return doubled;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError.
     */
    public static final Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
