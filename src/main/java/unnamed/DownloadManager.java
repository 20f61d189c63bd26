/*
 * Keeps a persistent list of download records in a HistoryStore and mirrors it in an IntKeyTable
 * that maps each record id to a pair: the store row and the live BaseConnection, or null.
 * Downloads run on a ConnectionManager queue capped at three connections, which reports back
 * through onResult. onResult moves the status kept in field 20 and calls writeDownload, which
 * streams the response body into a FileConnection and saves the byte count after each chunk.
 * Status changes go to the BrowserScreen listener, in some paths only after the manager's lock is
 * released. Save directories come from fileconn.dir system properties, with a memory-card root
 * used when the device has more than one file-system root.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;

public final class DownloadManager implements ResultListener {
	/**
	 * Stays null until the first getInstance call; pauseAll and hasActiveDownloads do nothing
	 * while it is null.
	 */
	private static DownloadManager instance = null;

	/**
	 * Gets icon updates on status changes and progress after each chunk read; while it is null,
	 * those updates are dropped.
	 */
	public BrowserScreen listener = null;

	public static final String memoryCardPath;

	static {
		String p = System.getProperty("fileconn.dir.memorycard");

		// Falls back to a fixed root URL when the device does not publish the memory-card
		// property; resolveSavePath builds paths under this prefix and isInMemoryCard tests for
		// it.
		memoryCardPath = (p != null) ? p : "file:///E:/";
	}

	/**
	 * Bits of field 27: flagMarked is read and written by setVisible and isVisible, flagPrivate by
	 * setPrivate and isPrivate; each setter keeps the other bit unchanged.
	 */
	private static byte flagMarked = (byte) 1;
	private static byte flagPrivate = (byte) 2;

	/**
	 * Fallback property keys, tried in this order by resolveSaveDir when the requested key has no
	 * value on the device.
	 */
	private static final String[] saveDirNames = new String[] {
		"fileconn.dir.received", "fileconn.dir.graphics", "fileconn.dir.videos",
		"fileconn.dir.photos", "fileconn.dir.music", "fileconn.dir.tones",
		"fileconn.dir.themes"
	};

	private IntKeyTable records;
	private HistoryStore store;

	private final ConnectionManager queue;

	/**
	 * Id of the record started with a CookieRequest, or -1 when there is none; addDownload keeps
	 * at most one such record by removing the previous one.
	 */
	public int currentId = -1;

	/**
	 * On the first call, deletes the "downloads" record store and ignores any failure (for
	 * example, when it does not exist). The instance itself uses "downloads1".
	 */
	public static final synchronized DownloadManager getInstance() {
		if (instance == null) {
			try {
				RecordStore.deleteRecordStore("downloads");
			} catch (Throwable e) {
			}

			instance = new DownloadManager();
		}

		return instance;
	}

	/**
	 * reload(true) sets every record left in status 2, 3 or 4 to status 7, because reload attaches
	 * no connection to any row, so nothing would move those records forward.
	 */
	private DownloadManager() {
		this.queue = ConnectionManager.getManager("DLMGR");
		this.queue.setMaxConnections(3);

		this.store = new HistoryStore("downloads1", 30, 0);

		this.records = new IntKeyTable(30);

		this.reload(true);
	}

	/**
	 * Has two modes. When a current record exists, it is cancelled unless it is already in status
	 * 9, 6 or 8, and then deleteFile removes its file and record; removeRecord also resets
	 * currentId.
	 */
	public final void cleanup() {
		if (this.currentId >= 0) {
			if (this.getStatus(this.currentId) != 9 &&
			    this.getStatus(this.currentId) != 6 &&
			    this.getStatus(this.currentId) != 8) {
				this.cancelDownload(this.currentId);
			}

			this.deleteFile(this.currentId);

			return;
		}

		// Matching rows are collected before any deletion, because deleteFile and removeRecord
		// take entries out of the store and would shift the indices used by this loop.
		int count = this.store.size();
		Vector v = new Vector();

		for (int i = 0; i < count; i++) {
			Object o = this.store.getEntry(i);
			int id = this.store.getEntryId(o);

			if (!"fileconn.dir.private".equals(this.getLocationKey(id)) ||
			    !"YouTubeVideo".equals(this.getSaveFolder(id))) {
				continue;
			} else {
				v.addElement(o);
			}
		}

		for (Enumeration en = v.elements(); en.hasMoreElements();) {
			Object o = en.nextElement();
			int id = this.store.getEntryId(o);

			// deleteFile also removes the record. When no file is found, only the record is
			// dropped.
			if (this.fileExists(id)) {
				this.deleteFile(id);
			} else {
				this.removeRecord(id);
			}
		}

		this.currentId = -1;
	}

	/**
	 * Rebuilds the table from the store in store order, with a null connection slot for every row.
	 * With flag set, records that were active are marked 7.
	 */
	private void reload(boolean flag) {
		this.records.clear();

		int count = this.store.size();

		for (int i = 0; i < count; i++) {
			Object o = this.store.getEntry(i);
			int id = this.store.getEntryId(o);

			this.records.putInt(id, new Object[] { o, null });

			if (flag && this.isActive(id)) {
				this.setStatus(id, (byte) 7);
			}
		}
	}

	/**
	 * Both field readers go through the locked table lookup. For an unknown id, strings come back
	 * null and ints come back -1, so getStatus gives (byte) -1, which isActive and isDone both
	 * treat as false.
	 */
	private String getStringField(int id, int name) {
		Object row = this.getRecordObject(id);

		return (row != null) ? this.store.getStringField(row, name) : null;
	}

	private int getIntField(int id, int name) {
		Object row = this.getRecordObject(id);

		return (row != null) ? this.store.getIntField(row, name) : -1;
	}

	/**
	 * Returns 0 when opening or reading the file throws. The long size is narrowed to int with a
	 * cast.
	 */
	public final int getFileSize(int id) throws IOException {
		long size = 0;

		FileConnection fconn = null;

		try {
			String folder = this.getSaveFolder(id);

			if (folder == null) {
				return 0;
			}

			String url = this.getFullPath(id, true);

			fconn = (FileConnection) Connector.open(url, Connector.READ);

			if (fconn.exists()) {
				size = fconn.fileSize();

				fconn.close();
			}
		} catch (Exception ex) {
			if (fconn != null) {
				fconn.close();
			}

			return 0;
		}

		return (int) size;
	}

	private void setIntField(int id, int name, int value) {
		this.store.setIntFieldSave(this.getRecordObject(id), name, value);
	}

	private void setStringField(int id, int name, String value) {
		this.store.setStringFieldSave(this.getRecordObject(id), name, value);
	}

	/**
	 * The order matters: the location key (field 2) is resolved first because resolveSavePath
	 * needs it and the top flag in field 31 to build the directory URL in field 28. For example,
	 * "photos" becomes "fileconn.dir.photos" when the device defines it. If no key in saveDirNames
	 * resolves either, this throws.
	 */
	public final void setName(int id, String name) throws Exception {
		String location = resolveSaveDir(name);

		this.setStringField(id, 2, location);

		String path = this.resolveSavePath(id, location);

		this.setStringField(id, 28, path);
	}

	/**
	 * Codes 0 to 7 map to folder names. Any other code gives null, so resolveSaveDir falls back to
	 * the first key in saveDirNames that the device defines.
	 */
	public final void setState(int id, byte state) throws Exception {
		this.setName(id, this.stateName(state));
	}

	private String stateName(byte x) {
		String name = null;

		switch (x) {
		case 0:
			name = "photos";
			break;

		case 1:
			name = "videos";
			break;

		case 2:
			name = "graphics";
			break;

		case 3:
			name = "music";
			break;

		case 4:
			name = "tones";
			break;

		case 5:
			name = "themes";
			break;

		case 6:
			name = "received";
			break;

		case 7:
			name = "memorycard";
			break;

		default:
			break;
		}

		return name;
	}

	private void setFileName(int id, String name) {
		// Names are sanitized before storage; getFullPath can apply the same sanitizer when it
		// builds the URL.
		name = StringUtil.sanitizeFileName(name);
		this.setStringField(id, 23, name);
	}

	public final long getTotalBytes() {
		return this.store.lastUpdate;
	}

	public final String getLocationKey(int id) {
		return this.getStringField(id, 2);
	}

	public final String getDescription(int id) {
		return this.getStringField(id, 3);
	}

	/**
	 * Returns the percent-decoded file-name part of field 23 through extractFileName. A null field
	 * or a failed decode gives "Tmp".
	 */
	public final String getSaveFolder(int id) {
		String fileName = this.getStringField(id, 23);

		return extractFileName(fileName);
	}

	/**
	 * Field 28 holds an explicit directory URL. Without it, the directory is the system property
	 * named by the location key in field 2.
	 */
	public final String getPath(int id) {
		String path = this.getStringField(id, 28);

		if (path == null) {
			String locationKey = this.getStringField(id, 2);

			if (locationKey != null) {
				path = System.getProperty(locationKey);
			}
		}

		return path;
	}

	public final String getFullPath(int id, boolean sanitize) {
		String path = this.getPath(id);
		String folder = this.getSaveFolder(id);

		if (path == null || folder == null) {
			return null;
		}

		if (sanitize) {
			folder = StringUtil.sanitizeFileName(folder);
		}

		StringBuffer url = new StringBuffer(path.length() + folder.length());

		url.append(path);
		url.append(folder);

		return url.toString();
	}

	public final int getIdOf(BaseConnection conn) {
		return conn.recordId;
	}

	/**
	 * Stores the status and notifies in the caller's thread. Callers that hold the lock write
	 * field 20 and call notifyStatus separately, so the listener is called outside the lock.
	 */
	private void setStatus(int id, byte status) {
		this.setIntField(id, 20, status);
		this.notifyStatus(id, status);
	}

	private void notifyStatus(int id, byte status) {
		if (this.listener != null) {
			this.listener.updateIcons(id, status);
		}
	}

	private void notifyProgress(int id, int available) {
		if (this.listener != null) {
			this.listener.recordProgress(id, available);
		}
	}

	public final byte getStatus(int id) {
		return (byte) getIntField(id, 20);
	}

	public final void setAttempts(int id, int count) {
		this.setIntField(id, 21, count);
	}

	public final int getAttempts(int id) {
		return this.getIntField(id, 21);
	}

	/**
	 * Synchronized on the manager, like getRecordField, so a reader sees either the old count or
	 * the new one.
	 */
	public final synchronized void setBytesDone(int id, int bytes) {
		this.setIntField(id, 22, bytes);
	}

	public final synchronized int getBytesDone(int id) {
		return this.getIntField(id, 22);
	}

	public final int size() {
		return this.records.size();
	}

	public final void setLabel(int id, String label) {
		this.setStringField(id, 25, label);
	}

	public final String getLabel(int id) {
		return this.getStringField(id, 25);
	}

	public final void setNote(int id, String note) {
		this.setStringField(id, 26, note);
	}

	public final String getNote(int id) {
		return this.getStringField(id, 26);
	}

	public final void setVisible(int id, boolean visible) {
		int flag = this.getIntField(id, 27);

		flag = visible ? (flag | flagMarked) : (flag & ~flagMarked);

		this.setIntField(id, 27, flag);
	}

	public final boolean isVisible(int id) {
		int flag = this.getIntField(id, 27);

		if ((flag & flagMarked) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * These are the statuses written by pauseDownload (5), cancelDownload (8), and failure paths
	 * (7).
	 */
	public final boolean isDone(int id) {
		byte state = this.getStatus(id);

		return (state == 5) || (state == 8) || (state == 7);
	}

	/**
	 * Field 21 holds the expected length (onResult stores contentLength there) and field 22 holds
	 * the bytes written. A fresh record with 0 in both counts as complete.
	 */
	public final boolean isComplete(int id) {
		int attempts = this.getAttempts(id);
		int done = this.getBytesDone(id);

		return done == attempts;
	}

	/**
	 * Acts only on private records and then clears the private flag, so only the first naming call
	 * applies. The text after the last '/' in name is cut at its first non-letter and becomes the
	 * extension. For example, base "clip1" with "image/jpeg; q=1" gives "clip1.jpeg".
	 */
	public final void setCustomName(int id, String name) {
		if (!this.isPrivate(id)) {
			return;
		} else if (name == null) {
			return;
		}

		String base = this.getSaveFolder(id);

		name = appendExtension(base, name);

		this.setFileName(id, name);
		this.setPrivate(id, false);
	}

	/**
	 * Same one-time rule as setCustomName, with a numeric code looked up in extensions; an unknown
	 * code leaves the name without an extension.
	 */
	public final void setNameIndex(int id, int no) {
		if (!this.isPrivate(id) || no == -1) {
			return;
		}

		String base = this.getSaveFolder(id);

		base = withExtension(base, no);

		this.setFileName(id, base);
		this.setPrivate(id, false);
	}

	/**
	 * Returns only the trimmed base when name has no '/' or ends with one. base must not be null.
	 */
	public static final String appendExtension(String base, String name) {
		base = base.trim();

		int index = name.lastIndexOf('/');

		if (index < 0 || index + 1 >= name.length()) {
			return base;
		}

		String url = name.substring(index +1);

		for (int x = 0; x < url.length(); x ++) {
			char c = url.charAt(x);

			if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
				url = url.substring(0, x);
			}
		}

		if (url.length() > 0) {
			base += "." + url;
		}

		return base;
	}

	public static final String withExtension(String base, int no) {
		Integer key = new Integer(no);

		if (DownloadManager.extensions.containsKey(key)) {
			base += DownloadManager.extensions.get(key);
		}

		return base;
	}

	private void setPrivate(int id, boolean prv) {
		int flag = this.getIntField(id, 27);

		flag = prv ? (flag | flagPrivate) : (flag & ~flagPrivate);

		this.setIntField(id, 27, flag);
	}

	private boolean isPrivate(int id) {
		int flag = this.getIntField(id, 27);

		if ((flag & flagPrivate) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * The lock guards the table lookup. Index 0 is the store row and index 1 is the connection;
	 * any other index, or an unknown id, gives null.
	 */
	private synchronized Object getRecordField(int id, int name) {
		Object[] row = (Object[]) this.records.getInt(id);

		return (row != null && name >= 0 && name < row.length)
				? row[name] : null;
	}

	private Object getRecordObject(int id) {
		return this.getRecordField(id, 0);
	}

	private BaseConnection getRequest(int id) {
		return (BaseConnection) this.getRecordField(id, 1);
	}

	/**
	 * Replaces the id's pair. If the table now holds more ids than the store has rows, it is
	 * rebuilt from the store, and that rebuild puts null in every connection slot.
	 */
	private void storeRecord(int id, Object o, BaseConnection conn) {
		this.records.putInt(id, new Object[] { o, conn });

		if (this.records.size() > this.store.size()) {
			this.reload(false);
		}
	}

	private int createRecord(String url) {
		Object row = this.store.createEntry(url, (byte) 20);
		int id = this.store.getEntryId(row);

		this.storeRecord(id, row, null);

		return id;
	}

	private int createRecordFor(String url, BaseConnection conn) {
		Object row = this.store.createEntry(url, (byte) 1);
		int id = this.store.getEntryId(row);

		this.storeRecord(id, row, conn);

		return id;
	}

	/**
	 * Records a URL without queuing a connection. The last-directory update is skipped silently if
	 * encoding fails. The record ends in status 21 and is named after the URL unless a folder is
	 * given.
	 */
	public final synchronized int addFile(String url, String folder,
			boolean top) {
		int id = this.createRecord(url);

		this.setIntField(id, 31, top ? 1 : 0);

		try {
			url = Url.encodeUrl(url);
			url = Url.unescapeAmpersands(url);

			AppState.getInstance().setLastDirectory(url);
		} catch (Exception ex) {
		}

		folder = (folder == null) ? extractFileName(url) : folder;

		this.setFileName(id, folder);

		this.setStatus(id, (byte) 21);

		return id;
	}

	public final synchronized int addDownload(String url, String folder,
			BaseConnection conn, boolean prv, boolean top) {
		int id = this.createRecordFor(url, conn);

		// A CookieRequest always gets a top-priority, non-private record with the fixed name
		// "YouTubeVideo", and it replaces any previous current record.
		if (conn instanceof CookieRequest) {
			top = true;
			folder = "YouTubeVideo";
			prv = false;

			if (this.currentId != -1) {
				this.removeRecord(this.currentId);
			}

			this.currentId = id;
		}

		this.setIntField(id, 31, top ? 1 : 0);

		// The id must be set before queuing, because onResult and writeDownload find the record
		// only through conn.recordId.
		conn.recordId = id;

		// If the queue refuses the task, the record goes to status 7 and its connection slot is
		// cleared; otherwise it waits in status 2.
		if (!this.queue.addTask(conn)) {
			this.setStatus(id, (byte) 7);

			Object o = this.getRecordObject(id);

			this.storeRecord(id, o, null);
		} else {
			this.setStatus(id, (byte) 2);
		}

		String name = (folder == null) ? extractFileName(url) : folder;

		// Names derived from the URL without an extension get a running number
		if (prv && folder == null && name != null && name.indexOf(".") < 0) {
			// Setting 122 holds a running counter that is persisted before use. For example, a
			// stored "4" and the name "watch" give "watch5" and save "5".
			int counter = StringUtil.parseInt(
					BrowserSettings.get(122), 0);

			BrowserSettings.set(122,
					"" + (counter + 1));

			name += counter + 1;

			this.setPrivate(id, true);
		}

		this.setFileName(id, name);

		return id;
	}

	/**
	 * Reuses the record with a new connection and does not reset field 22, so writeDownload opens
	 * the file at that offset and appends the rest.
	 */
	public final synchronized int resumeDownload(int id, BaseConnection conn) {
		StatsStore.getInstance().record((short) 1, (short) 14);

		conn.recordId = id;

		if (!this.queue.addTask(conn)) {
			this.setStatus(id, (byte) 7);

			Object o = this.getRecordObject(id);

			this.storeRecord(id, o, null);
		} else {
			this.setStatus(id, (byte) 2);
		}

		return id;
	}

	/**
	 * Any connection is cancelled, but only an active record (status 2, 3 or 4) is moved to 8;
	 * finished or paused records keep their status.
	 */
	public final void cancelDownload(int id) {
		boolean active;

		synchronized (this) {
			BaseConnection conn = this.getRequest(id);

			if (conn != null) {
				conn.cancel();
			}

			if (active = this.isActive(id)) {
				this.setIntField(id, 20, 8);
			}
		}

		// As in writeDownload, the list hears of it after the lock is let go.
		if (active) {
			this.notifyStatus(id, (byte) 8);
		}
	}

	public final void cancelAll() {
		// Works on a snapshot of the keys, so records removed during the loop do not disturb the
		// iteration.
		int[] ref = this.records.getKeys();

		for (int x = 0; x < ref.length; x ++) {
			this.cancelDownload(ref[x]);
		}
	}

	/**
	 * writeDownload checks field 20 for status 4 before each chunk, so status 5 stops the write
	 * loop after the chunk in progress, and the file and byte count are kept.
	 */
	public final void pauseDownload(int id) {
		boolean active;

		synchronized (this) {
			if (active = this.isActive(id)) {
				this.setIntField(id, 20, 5);
			}
		}

		// As in writeDownload, the list hears of it after the lock is let go.
		if (active) {
			this.notifyStatus(id, (byte) 5);
		}
	}

	/**
	 * Removes the store row and the table pair only; any saved file stays on disk.
	 */
	public final synchronized void removeRecord(int id) {
		Object row = this.getRecordObject(id);

		this.store.removeEntry(row);

		this.records.removeInt(id);

		if (this.currentId == id) {
			this.currentId = -1;
		}
	}

	/**
	 * Drops every record that is not in status 2, 3 or 4; files are not deleted.
	 */
	public final void removeFinished() {
		int[] ref = this.records.getKeys();

		for (int x = 0; x < ref.length; x ++) {
			int id = ref[x];

			if (!this.isActive(id)) {
				this.removeRecord(id);
			}
		}

		StatsStore.getInstance().record((short) 1, (short) 17);
	}

	public static final void pauseAll() {
		if (DownloadManager.instance != null) {
			DownloadManager.instance.pauseAllRecords();
		}
	}

	/**
	 * Lists ids in store order, with the count taken from the table.
	 */
	public final synchronized int[] getAllIds() {
		int[] ref = new int[this.records.size()];

		for (int x = 0; x < ref.length; x ++) {
			Object row = this.store.getEntry(x);

			ref[x] = this.store.getEntryId(row);
		}

		return ref;
	}

	/**
	 * Runs in the thread that delivers onResult. It reads the row under the lock once and then
	 * writes to it directly in the store. hasRecord and the status-10 test are repeated after each
	 * checkSpace call, because checkSpace can set status 10 or delete the record.
	 */
	private void writeDownload(BaseConnection conn) {
		InputStream inst = null;
		OutputStream outst = null;
		FileConnection fconn = null;

		int id = conn.recordId;
		Object row = null;

		try {
			row = this.getRecordField(id, 0);

			if (row == null) {
				throw new Exception("Record object is null");
			}

			String name = this.store.getStringField(row, 23);

			if (name == null) {
				throw new Exception("Missing filename when saving download");
			}

			name = extractFileName(name);

			// Without an explicit directory, the property named by field 2 supplies it. With one,
			// a missing directory is created only after the space check passes.
			String url = this.store.getStringField(row, 28);

			if (url == null) {
				String key = this.store.getStringField(row, 2);

				url = System.getProperty(key);
			} else {
				fconn = (FileConnection) Connector.open(
						url, Connector.READ_WRITE);

				if (!fconn.exists()) {
					this.checkSpace(id, fconn.availableSize());

					if (this.hasRecord(id) && this.getStatus(id) != 10) {
						fconn.mkdir();
					}
				}

				fconn.close();
			}

			fconn = (FileConnection) Connector.open(url, Connector.READ_WRITE);

			fconn.close();

			String key;

			// key is the full file URL: the directory followed by the decoded file name.
			fconn = (FileConnection) Connector.open((key = url + name),
					Connector.READ_WRITE);

			// A 200 response carries the whole body, so a stale file is deleted and the count
			// reset to restart from zero; a 206 keeps the file so the rest is appended. An
			// IOException while reading the code sets status 9, so the finally block removes the
			// file and the record.
			if (fconn.exists()) {
				try {
					if (conn.getResponseCode() != 200) {
						// Nothing
					} else {
						this.store.setIntFieldAndSave(row, 22, 0, false);

						fconn.delete();
					}
				} catch (IOException ex) {
					this.setStatus(id, (byte) 9);
				}
			}

			if (!fconn.exists() && this.hasRecord(id)
					&& this.getStatus(id) != 10) {
				this.checkSpace(id, fconn.availableSize());

				if (this.hasRecord(id) && this.getStatus(id) != 10) {
					fconn.create();
				}
			}

			// Writing goes ahead only when the file is writable, the record still exists, and
			// checkSpace has not set status 10.
			if (!fconn.canWrite() || !this.hasRecord(id) ||
			    this.getStatus(id) == 10) {
				// Nothing
			} else {
				this.checkSpace(id, fconn.availableSize());

				boolean writing;

				// Status 4 is set only if the row is still active, so a pause or cancel that
				// arrived earlier is not overwritten.
				synchronized (this) {
					if (writing = this.isActiveRecord(row)) {
						this.store.setIntFieldAndSave(row,
								20, 4, false);
					}
				}

				// The list hears of it after the lock is let go: its reload waits for the page's
				// lock, which the list's painting holds while it reads the progress under this one.
				if (writing) {
					this.notifyStatus(id, (byte) 4);
				}

				// Opening the output stream at the saved byte count makes resumed downloads append
				// instead of overwriting.
				int done = this.store.getIntField(row, 22);

				outst = fconn.openOutputStream(done);

				inst = conn.openInputStream2();

				int len = 0;

				byte[] cache = new byte[16384];

				conn.cancelTimeout();

				// Stops at end of stream or as soon as field 20 leaves status 4 (pause 5, cancel
				// 8, delete 9).
				while ((len = inst.read(cache)) != -1 && this.store.
						getIntField(row, 20) == 4) {
					this.notifyProgress(id, len);

					// A chunk is written only when it is smaller than the free space. For example,
					// reading 16384 bytes with 10000 free sets status 10 and ends the loop,
					// keeping the file.
					if (len < fconn.availableSize()) {
						outst.write(cache, 0, len);

						done += len;

						this.store.setIntFieldAndSave(row, 22,
								done, false);

						HttpExchange.refreshTokenExpiry();
						HttpExchange.expireCookies();
					} else {
						this.store.setIntFieldAndSave(row, 20,
								10, true);

						if (this.listener != null) {
							this.listener.updateIcons(id, (byte) 10);
						}

						break;
					}
				}

				// If the stream ended with fewer bytes than the expected length, the download is
				// paused so it can be resumed. For example, expected 500000 and written 300000
				// gives status 5; otherwise the status becomes 6.
				if (this.getStatus(id) == 4) {
					this.store.setIntFieldAndSave(row, 22, done, true);

					int attempts = this.getAttempts(id);
					int available = this.getBytesDone(id);

					if (attempts > 0 && attempts > available) {
						this.pauseDownload(id);

						return;
					}

					this.store.setIntFieldAndSave(row, 20,
							6, true);

					if (this.listener != null) {
						this.listener.updateIcons(id, (byte) 6);
					}
				}

				return;
			}
		} catch (IOException ex) {
			byte state = this.getStatus(id);

			if (state != 8) {
				String message = ex.getMessage();

				if ("No space on drive".equals(message)) {
					this.setStatus(id, (byte) 10);
				} else {
					this.setStatus(id, (byte) 7);
				}
			}

			if (this.isVisible(id)) {
				StatsStore.getInstance().record((short) 1, (short) 12);
			} else {
				StatsStore.getInstance().record((short) 1, (short) 9);
			}
		} catch (Exception ex) {
			byte state = this.getStatus(id);

			if (state != 8) {
				this.setStatus(id, (byte) 7);
			}
		} finally {
			// Status 8, 7 or 9 resets the byte count and deletes the partial file, and status 9
			// also drops the record. Status 5 and 10 keep both, so those downloads can be resumed.
			byte state = this.getStatus(id);

			if (state == 8 || state == 7 || state == 9) {
				this.setBytesDone(id, 0);

				if (fconn != null) {
					if (fconn.exists()) {
						try {
							if (state == 9) {
								this.removeRecord(id);
							}

							fconn.delete();
						} catch (Exception ex) {
						}
					}
				}
			}

			if (inst != null) {
				try {
					inst.close();
				} catch (Exception ex) {
				}
			}

			if (outst != null) {
				try {
					outst.close();
				} catch (Exception ex) {
				}
			}

			if (fconn != null) {
				try {
					fconn.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * sizeX is the expected length from field 21. For top or current records, reserve 2 is
	 * released when it makes the file fit. For example, 1000000 free, a 300000 reserve and 1200000
	 * expected give a limit of 1300000. If the file still does not fit, status 10 is set, and when
	 * the top window's depth is 204, the file and record are deleted and a message is shown.
	 */
	private void checkSpace(int tag, long sizeLimit) {
		int sizeX = this.getAttempts(tag);

		int index = this.getIntField(tag, 31);
		boolean isTop = (index == 1);

		if (isTop || this.isCurrent(tag)) {
			long len = ReserveManager.getInstance().getBytes(2);

			if (sizeX >= sizeLimit && sizeX < sizeLimit + len) {
				ReserveManager.getInstance().release(2);

				sizeLimit += len;
			}
		}

		if (sizeX >= sizeLimit) {
			this.setStatus(tag, (byte) 10);

			BaseScreen s = BrowserCanvas.getInstance().getTopWindow();

			if (s.depth == 204) {
				this.deleteFile(tag);

				final String[] tmp = StringTable.getStrings(
						new int[] { 118, 93, 219 });

				ComponentBase.INSTANCE.setTextAttributes(350,
						null, tmp[0], tmp[1], tmp[2]);
			}
		}
	}

	/**
	 * Returns false when no URL can be built or when opening or checking the file throws.
	 */
	public final boolean fileExists(int id) {
		Connection conn = null;
		boolean exists = false;

		try {
			String url = this.getFullPath(id, true);

			if (url != null) {
				conn = (FileConnection) Connector.open(url);

				exists = (((FileConnection) conn).exists());
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
			}
		}

		return exists;
	}

	public final boolean deleteFile(int id) {
		// A file that is being written is not touched here. Status 9 ends writeDownload's loop,
		// and its finally block deletes the file and record.
		if (this.getStatus(id) == 4) {
			StatsStore.getInstance().record((short) 1, (short) 15);

			this.setStatus(id, (byte) 9);

			return true;
		}

		FileConnection conn = null;
		boolean exists = true;

		String url = this.getFullPath(id, true);

		// The finally block removes the record even when opening or deleting throws, and in that
		// case false is returned. Otherwise the result is true if a file was deleted and false if
		// none existed.
		try {
			if (url != null) {
				conn = (FileConnection) Connector.open(url);

				if (conn.exists()) {
					conn.delete();

					StatsStore.getInstance().record((short) 1, (short) 15);
				} else {
					exists = false;
				}
			}
		} catch (Exception ex) {
			return false;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
			}

			this.removeRecord(id);
		}

		return exists;
	}

	private static final int hexDigit(char c) throws Exception {
		if (c >= '0' && c <= '9') {
			return c - '0';
		} else if (c >= 'A' && c <= 'F') {
			return (c - 'A') + 10;
		} else if (c >= 'a' && c <= 'f') {
			return (c - 'a') + 10;
		}

		throw new Exception("Invalid hex character");
	}

	/**
	 * Values below 32 throw, which makes extractFileName return "Tmp". For example, "%2F" gives 47
	 * and passes, while "%0A" gives 10 and is rejected.
	 */
	private static final byte parseHexByte(char c1, char c2) throws Exception {
		int ch = ((hexDigit(c1) & 0xF) << 4) | (hexDigit(c2) & 0xF);

		if (ch < 32 || ch > 255) {
			throw new Exception("Could not parse %" + c1 + c2);
		}

		return (byte) ch;
	}

	/**
	 * Each plain character is written as one byte, and "%XY" is written as the byte it encodes. A
	 * '%' with fewer than two characters after it ends decoding and drops the rest. The bytes are
	 * then read back with the application's configured encoding.
	 */
	private static final String decodePercent(String s) throws Exception {
		if (s == null) {
			throw new Exception();
		}

		ByteArrayOutputStream b = null;

		try {
			int len = s.length();
			b = new ByteArrayOutputStream(len);

			for (int i = 0; i < len; i ++) {
				char c = s.charAt(i);

				if (c != '%') {
					b.write(c);
				} else if (i + 2 < len) {
					c = s.charAt(i + 1);

					char c2 = s.charAt(i + 2);

					b.write(parseHexByte(c, c2));

					i += 2;
				} else {
					break;
				}
			}

			byte[] bytes = b.toByteArray();

			return new String(bytes, AppState.getInstance().encoding);
		} finally {
			if (b != null) {
				b.close();
			}
		}
	}

	private static final String extractFileName(String url) {
		try {
			url = decodePercent(url);
		} catch (Exception ex) {
			return "Tmp";
		}

		int begin = url.lastIndexOf('/');

		begin = Math.max(begin, url.lastIndexOf('\\'));
		begin ++;

		int end = url.lastIndexOf('?');

		if (end == -1) {
			end = url.length();
		}

		if (end < begin) {
			end = url.length();
		}

		if (end == begin) {
			return "Tmp";
		}

		int amp = url.indexOf('&', begin);

		if (amp != -1 && amp < end) {
			end = amp;
		}

		url = url.substring(begin, end);

		return url;
	}

	/**
	 * Prefixes "fileconn.dir." to the short key. If that property is undefined, or key is null,
	 * the first defined key in saveDirNames is used.
	 */
	private static final String resolveSaveDir(String key) throws Exception {
		if (key != null) {
			key = "fileconn.dir." + key;

			if (System.getProperty(key) != null) {
				return key;
			}
		}

		for (int i = 0; i < DownloadManager.saveDirNames.length; i ++) {
			if (System.getProperty(DownloadManager.saveDirNames[i]) != null) {
				return DownloadManager.saveDirNames[i];
			}
		}

		throw new Exception("No saveable location.");
	}

	/**
	 * On devices with more than one root, non-top records are saved under the memory-card root in
	 * the folder named by the key's ".name" property with slashes stripped. For example, "Images"
	 * gives memoryCardPath + "Images/". Otherwise the key's own property is the path.
	 */
	private String resolveSavePath(int id, String key) throws Exception {
		String path = null;

		String nameKey = key + ".name";

		String[] roots = StringUtil.toStringArray(
				FileSystemRegistry.listRoots());

		int index = this.getIntField(id, 31);
		boolean isTop = (index == 1);

		if (roots != null && roots.length > 1 && !isTop) {
			path = System.getProperty(nameKey);
			path = StringUtil.stripChar(path, '/');

			StringBuffer buffer = new StringBuffer();

			buffer.append(memoryCardPath);
			buffer.append(path);
			buffer.append('/');

			path = buffer.toString();
		} else {
			path = System.getProperty(key);
		}

		return path;
	}

	public final void onResult(int result, BaseConnection conn) {
		int id = conn.recordId;

		byte oldState = this.getStatus(id);
		byte newState = oldState;

		Object unused = null;

		// Result 1 sets status 3, and results 6 and 7 set status 7. Result 4 is handled by
		// response code, and any other result leaves the status as it is.
		switch (result) {
		case 1:
			newState = 3;
			break;

		case 4:
			int code = conn.getResponseCode();

			if (code == 200) {
				// For a 200 from a CookieRequest, the record moves to the "private" location,
				// becomes hidden, takes its extension from the content type, and stores the
				// content length as the expected size before writing. Any failure here sets status
				// 7 and skips the write.
				if (conn instanceof CookieRequest) {
					try {
						id = this.getIdOf(conn);

						this.setName(id, "private");
						this.setVisible(id, false);

						String name = ((CookieRequest) conn).contentType;

						this.setCustomName(id, name);

						int size = ((CookieRequest) conn).contentLength;

						this.setAttempts(id, size);
						this.setBytesDone(id, 0);
					} catch (Exception ex) {
						newState = 7;
						break;
					}
				}

				// writeDownload sets the final status itself. newState still equals oldState
				// afterwards, so the early return below keeps that status.
				this.writeDownload(conn);
			} else if (code == 206) {
				this.writeDownload(conn);
			} else if (conn instanceof CookieRequest && (code == 302 ||
					   code == 301)) {
				String url;

				if ((url = ((CookieRequest) conn).redirectLocation) != null) {
					// A redirect becomes a new CookieRequest that carries the old cookie. Because
					// the request is a CookieRequest, addDownload removes the old current record
					// and makes the new one current.
					HttpRequest req = new HttpRequest(this,
							1, 0, url,
							null, null, 262144L,
							0, 0, 0, 0);

					conn = new CookieRequest(req, ((CookieRequest) conn).cookie);

					String key = this.getSaveFolder(id);

					this.addDownload(url, key, conn, isPrivate(id),
							this.getIntField(id, 31) == 1);
				} else {
					newState = 7;
				}
			} else {
				newState = 7;
			}
			break;

		case 6:
		case 7:
			newState = 7;
			break;

		default:
			break;
		}

		// An unchanged status causes no write and no listener call.
		if (oldState == newState) {
			return;
		}

		synchronized (this) {
			this.setIntField(id, 20, newState);
		}

		// As in writeDownload, the list hears of it after the lock is let go.
		this.notifyStatus(id, newState);
	}

	public static final boolean hasActiveDownloads() {
		boolean has = false;

		if (DownloadManager.instance != null) {
			// Locks the instance so the scan does not overlap the manager's synchronized changes
			// to the table and store.
			synchronized (DownloadManager.instance) {
				has = DownloadManager.instance.anyActive();
			}
		}

		return has;
	}

	private boolean anyActive() {
		int count = this.records.size();

		for (int i = 0; i < count; i++) {
			Object o = this.store.getEntry(i);
			int key = this.store.getEntryId(o);

			if (this.isActive(key)) {
				return true;
			}
		}

		return false;
	}

	private void pauseAllRecords() {
		int[] ids = this.getAllIds();

		for (int i = 0; i < ids.length; i++) {
			this.pauseDownload(ids[i]);
		}
	}

	/**
	 * Status 2 is queued (set by addDownload or resumeDownload), 3 follows result 1 in onResult,
	 * and 4 is set while writing.
	 */
	private boolean isActive(int id) {
		byte state = this.getStatus(id);

		return state == 3 || state == 4 || state == 2;
	}

	private boolean isActiveRecord(Object row) {
		int state = this.store.getIntField(row, 20);

		return state == 3 || state == 4 || state == 2;
	}

	public final boolean isInMemoryCard(int id) {
		String path = this.getPath(id);

		if (path != null && path.startsWith(memoryCardPath)) {
			return true;
		}

		return false;
	}

	public final boolean hasRecord(int id) {
		Object row = this.getRecordField(id, 0);

		if (row != null) {
			return true;
		}

		return false;
	}

	public final boolean isCurrent(int tag) {
		if (this.currentId != -1 && tag == this.currentId) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true only when the current record's file exists on disk.
	 */
	public final boolean isCurrentActive() {
		if (this.currentId != -1) {
			return this.fileExists(this.currentId);
		}

		return false;
	}

	/**
	 * Maps numeric codes to file suffixes for withExtension, pairing names and types by position.
	 * For example, withExtension("pic", 15) gives "pic.bmp".
	 */
	private static final Hashtable extensions = new Hashtable();

	static {
		int k;

		String[] names = new String[] {
				".jpg", ".png", ".mng", ".gif", ".svg", ".tiff", ".bmp",
				".au", ".mid", ".mp3", ".aif", ".m3u", ".ra", ".wav", ".mp2",
				".mov", ".lsf", ".asf", ".avi", ".movie", ".3gp", ".mp4",
				".nth", };

		long[] types = new long[] {
				2, 3, 4,
				16, 17, 18,
				15, 19, 20,
				21, 22, 23,
				24, 25, 26,
				27, 28, 29,
				30, 31, 32,
				33, 34, };

		for (k = 0; k < names.length; k ++) {
			DownloadManager.extensions.put(new Integer((int) types[k]), names[k]);
		}
	}
}
