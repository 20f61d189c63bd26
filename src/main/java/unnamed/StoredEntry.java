package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One record of a HistoryStore. The id is the record id in the store; toBytes() gives the record's
 * bytes and the (id, byte[]) constructor reads them back. The numbers after the fields are the
 * field ids HistoryStore.getField and the typed field accessors use.
 */
public final class StoredEntry {
	public int id;
	public String title; // 2
	public String url; // 3
	public byte[] data; // favicon bytes, decoded by iconType (7)
	public int iconType;
	public long lastAccess; // 1
	public int visitCount; // 6
	public String keywords; // 8
	public String category; // 9
	public String label; // 10
	public boolean pinned; // 11
	public boolean flagged; // 13
	public int count; // 18
	public String type; // 19 (bookmark folder)
	public long expiresAt; // 0: never expires
	public byte typeByte; // 20 (download status)
	public int rank; // 21 (download total size)
	public int score; // 22 (download bytes done)
	public String group; // 23 (download file name)
	public String icon; // 25 (download label)
	public String summary; // 26 (download note)
	public byte level; // 27 (download flags)
	public String note; // 28 (download path)
	public int hits; // 29
	public long totalTime; // 30
	public int weight; // 31 (download on top)

	/**
	 * Reads the fields in exactly the order toBytes writes them. Adding, removing or moving a
	 * field means changing both, or stored records read back shifted or fail with an IOException.
	 */
	public StoredEntry(int id, byte[] record) throws IOException {
		this.id = id;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		this.title = readString(in);
		this.url = readString(in);
		int length = in.readInt();
		// toBytes writes -1 for null data, and any negative length leaves data null.
		if (length >= 0) {
			this.data = new byte[length];
			in.readFully(this.data);
		}
		this.iconType = in.readInt();
		this.lastAccess = in.readLong();
		this.visitCount = in.readInt();
		this.keywords = readString(in);
		this.category = readString(in);
		this.label = readString(in);
		this.pinned = in.readBoolean();
		this.flagged = in.readBoolean();
		this.count = in.readInt();
		this.type = readString(in);
		this.expiresAt = in.readLong();
		this.typeByte = in.readByte();
		this.rank = in.readInt();
		this.score = in.readInt();
		this.group = readString(in);
		this.icon = readString(in);
		this.summary = readString(in);
		this.level = in.readByte();
		this.note = readString(in);
		this.hits = in.readInt();
		this.totalTime = in.readLong();
		this.weight = in.readInt();
	}

	/** A download record: its url and status. */
	public StoredEntry(String url, byte status) {
		this.url = url;
		this.typeByte = status;
		this.lastAccess = System.currentTimeMillis();
	}

	public StoredEntry(String title, String url, long now, byte[] data, int iconType, boolean pinned, String type, long expiresAt) {
		this.title = title;
		this.url = url;
		this.lastAccess = now;
		this.data = data;
		this.iconType = iconType;
		this.pinned = pinned;
		this.type = type;
		this.expiresAt = expiresAt;
	}

	/** A form-fill value: the field name and its value. */
	public StoredEntry(String title, String label, long now, boolean pinned) {
		this.title = title;
		this.label = label;
		this.lastAccess = now;
		this.pinned = pinned;
	}

	public StoredEntry(String title, String label) {
		this.title = title;
		this.label = label;
		this.lastAccess = System.currentTimeMillis();
	}

	/** A keyed record (the password store: site, field name, user, password). */
	public StoredEntry(String keywords, String title, String label, String category, long now) {
		this.keywords = keywords;
		this.title = title;
		this.label = label;
		this.category = category;
		this.lastAccess = now;
	}

	/** A counter: name, hits and time spent. */
	public StoredEntry(String title, int hits, long totalTime) {
		this.title = title;
		this.hits = hits;
		this.totalTime = totalTime;
		this.lastAccess = System.currentTimeMillis();
	}

	private static String readString(DataInputStream in) throws IOException {
		// A leading flag tells null from a string, so a null field reads back as null rather than
		// as text.
		return in.readBoolean() ? in.readUTF() : null;
	}

	private static void writeString(DataOutputStream out, String value) throws IOException {
		out.writeBoolean(value != null);
		if (value != null) {
			// writeUTF throws UTFDataFormatException when the encoded text is longer than 65535
			// bytes, so one overlong field makes toBytes fail.
			out.writeUTF(value);
		}
	}

	public final byte[] toBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		writeString(out, this.title);
		writeString(out, this.url);
		// -1 marks absent data. An empty array writes 0 and reads back as an empty array, not as
		// null.
		out.writeInt(this.data == null ? -1 : this.data.length);
		if (this.data != null) {
			out.write(this.data);
		}
		out.writeInt(this.iconType);
		out.writeLong(this.lastAccess);
		out.writeInt(this.visitCount);
		writeString(out, this.keywords);
		writeString(out, this.category);
		writeString(out, this.label);
		out.writeBoolean(this.pinned);
		out.writeBoolean(this.flagged);
		out.writeInt(this.count);
		writeString(out, this.type);
		out.writeLong(this.expiresAt);
		out.writeByte(this.typeByte);
		out.writeInt(this.rank);
		out.writeInt(this.score);
		writeString(out, this.group);
		writeString(out, this.icon);
		writeString(out, this.summary);
		out.writeByte(this.level);
		writeString(out, this.note);
		out.writeInt(this.hits);
		out.writeLong(this.totalTime);
		out.writeInt(this.weight);
		// Closing flushes everything written before the bytes are taken.
		out.close();
		return bytes.toByteArray();
	}

	/** The favicon decoded from data by its image type, or null when there is none or it is bad. */
	public final Image getIcon() {
		if (this.data == null) {
			return null;
		}
		try {
			Image[] images = ImageUtil.parseImageAt(this.data, 0, this.data.length, this.iconType).images;
			// Only the first decoded image is used. A null list or a parse error gives null.
			return images != null ? images[0] : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The favicon, scaled down to fit width x height when it is bigger. */
	public final Image getImage(int width, int height) {
		Image image = this.getIcon();
		// Only shrinks. An icon that already fits is returned at its own size, never enlarged.
		if (image != null && (image.getWidth() > width || image.getHeight() > height)) {
			image = ImageDownscaler.downscaleImage(image, width, height);
		}
		return image;
	}

	/**
	 * Only the ids listed here can be matched. Any other id (data, icon type, expiry and the
	 * download numbers among them) gives null and so never matches.
	 */
	private Object getField(int field) {
		switch (field) {
		case 1:
			// Numbers and flags are boxed and compared with equals, so the value passed must be
			// the same wrapper type: an Integer never equals a Long.
			return new Long(this.lastAccess);
		case 2:
			return this.title;
		case 3:
			return this.url;
		case 6:
			return new Integer(this.visitCount);
		case 8:
			return this.keywords;
		case 9:
			return this.category;
		case 10:
			return this.label;
		case 11:
			return new Boolean(this.pinned);
		case 13:
			return new Boolean(this.flagged);
		case 18:
			return new Integer(this.count);
		case 19:
			return this.type;
		case 23:
			return this.group;
		case 25:
			return this.icon;
		case 26:
			return this.summary;
		case 28:
			return this.note;
		case 29:
			return new Integer(this.hits);
		default:
			return null;
		}
	}

	/**
	 * Whether the field holds the value. Strings compare ignoring case (HistoryStore passes the
	 * value lower-cased); the internal "nov-" key matches every value that starts with it.
	 */
	public final boolean matches(int field, Object value) {
		Object own = this.getField(field);
		// A null on either side never matches, not even null against null.
		if (own == null || value == null) {
			return false;
		}
		if (own instanceof String && value instanceof String) {
			String text = ((String)own).toLowerCase();
			String key = ((String)value).toLowerCase();
			// The prefix match applies only when the key is exactly "nov-" in any case. Any other
			// string must equal the whole field.
			if (key.equals("nov-")) {
				return text.startsWith(key);
			}
			return text.equals(key);
		}
		return own.equals(value);
	}
}
