package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File-system space held in reserve: slot n is the placeholder file "reserve<n>" in the private
 * folder (fileconn.dir.private). Its size is the space the slot holds, and releasing the slot
 * deletes the file so the space is free again (DownloadManager does that when a download would
 * just fit with it).
 */
public final class ReserveManager {
	private static ReserveManager instance;

	private ReserveManager() {
	}

	public static final synchronized ReserveManager getInstance() {
		if (instance == null) {
			instance = new ReserveManager();
		}
		return instance;
	}

	private FileConnection open(int slot) throws Exception {
		String dir = System.getProperty("fileconn.dir.private");
		// Without a private folder there is nothing to open, so getBytes reports 0 and release
		// does nothing.
		if (dir == null || dir.length() == 0) {
			return null;
		}
		// The property may end without a slash; adding one keeps "reserve<n>" inside the folder
		// instead of glued to its last name.
		if (!dir.endsWith("/")) {
			dir += "/";
		}
		return (FileConnection)Connector.open(dir + "reserve" + slot, Connector.READ_WRITE);
	}

	/** The bytes slot holds in reserve, 0 when none. */
	public final long getBytes(int slot) {
		long size = 0L;
		// Any failure while opening, sizing or closing is swallowed, so a slot that cannot be read
		// counts as holding 0 bytes.
		try {
			FileConnection file = this.open(slot);
			if (file != null) {
				if (file.exists()) {
					size = file.fileSize();
				}
				file.close();
			}
		} catch (Exception e) {
		}
		return size;
	}

	/** Gives the slot's space back to the file system. */
	public final void release(int slot) {
		try {
			FileConnection file = this.open(slot);
			if (file != null) {
				if (file.exists()) {
					file.delete();
				}
				file.close();
			}
		} catch (Exception e) {
		}
	}
}
