package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File-based cache
 *
 * Cache entry directory structure:
 * webapps
 *   dir1
 *     hashCode.txt -- "key", i.e. URL
 *     [0-9A-F]{12} -- entry key in hexadecimal, data is [4-byte size][body]
 *   dir2
 *     hashCode.txt
 *     [0-9A-F]{12}
 *   ...
 */
public final class FileCache {

    /**
     * Created once by getInstance and never replaced afterwards.
     */
    private static FileCache instance = null;
    /**
     * Once the constructor returns, this always ends with "webapps/", so paths are built by
     * appending names directly.
     */
    private String webappsDir;
    /**
     * readFile and listKeys tell this file apart from entry files by this exact name.
     */
    private String indexFileName = "hashCode.txt";

    /**
     * Get the shared instance, created lazily.
     * @return FileCache
     */
    public static final FileCache getInstance() {

        // Double-checked locking: the unlocked test skips the lock once the instance exists, and
        // the test inside the lock stops two threads that both saw null from each creating one.
        if (instance == null) {
            Class c;

            if (cachedClass == null) {
                // The Class object is looked up once and kept in cachedClass so every caller locks
                // on the same monitor.
                c = FileCache.class;
                cachedClass = c;
            } else {
                c = cachedClass;
            }

            synchronized (c) {

                if (instance == null) {
                     instance = new FileCache();
                }
            }
        }

        return instance;
    }

    /**
     * Private constructor.
     *
     * Resolves the webapps directory below the private
     * file connection directory.
     */
    private FileCache() {
        // The property value is expected to be a directory URL. It must be non-null here, because
        // endsWith is called on it directly.
        webappsDir = System.getProperty("fileconn.dir.private");
        // The property value may or may not end with '/', and both forms give "<dir>/webapps/".
        if (webappsDir.endsWith("/")) {
            webappsDir = webappsDir + "webapps" + '/';
        } else {
            webappsDir = webappsDir + '/' + "webapps" + '/';
        }
    }

    /**
     * Get the stored index value for given key
     * @param key key to load [URL]
     * @return String or null
     */
    public final synchronized String get(String key) {

        String hashName;
        String entry = null;
        CacheRecord r = null;

        if ((hashName = hashKey((key))) != null) {
            // The index file is read with no page, so no size limit is checked for it.
            r = readFile(webappsDir + hashName + "/", indexFileName, null);
        }

        if (r != null) {
            // The bytes are decoded with the platform default encoding, the same one getBytes uses
            // in put.
            entry = new String(r.body);
        }

        return entry;
    }

    /**
     * Hash given key into a directory name
     * @param key String
     * @return hashed String
     */
    public final synchronized String hashKey(String key) {
        // get, put, replace, listKeys and loadEntry treat a null result as nothing to do. putEntry
        // and clear do not call this, so they use their key as given.
        return StringUtil.hashName(key);
    }

    /**
     * Add key/value to cache
     * @param key String
     * @param value String
     */
    public final synchronized void put(String key, String value) {

        // This local shadows the field. this.webappsDir is the root, and the local becomes the
        // per-key directory.
        String webappsDir, hashName;

        // The webapps root must exist before the per-key directory can be created inside it.
        if ((hashName = hashKey(key)) != null && ensureDir(this.webappsDir)) {

            if (ensureDir(webappsDir = this.webappsDir + hashName + '/')) {
                // A size of -1 makes writeFile leave out the 4-byte size header. readFile likewise
                // skips the header only for files named indexFileName.
                writeFile(new CacheRecord(webappsDir + indexFileName, -1, value.getBytes()));
            }
        }
    }

    /**
     * Replace key/value
     * @param key String
     * @param value String
     */
    public final synchronized void replace(String key, String value) {

        String hashName;

        if ((hashName = hashKey(key)) != null) {
            // This deletes the whole directory for the key, stored entries included, not just the
            // index file. Only the index is written back.
            clear(hashName);
            // put runs ensureDir on the key directory, which creates it again after clear removed
            // it.
            put(key, value);
        }
    }

    /**
     * Write entry in cache
     * @param key String key
     * @param entryKey long entry key
     * @param entrySize int entry's size, in bytes
     * @param buffer underlying byte[] with data
     * @return true if write to disk succeeded
     */
    public final synchronized boolean putEntry(String key, long entryKey, int entrySize, byte[] buffer) {

        // As in put, the local shadows the root field and holds the per-key directory.
        String webappsDir;
        String entryName;
        boolean success = false;

        if (this.webappsDir != null) {
            // The key is used as the directory name exactly as given; hashKey is not applied here.
            webappsDir = this.webappsDir + key + '/';
            if (ensureDir(webappsDir)) {
                // Entry files are named by the 12-digit hex form of entryKey, for example 255
                // becomes "0000000000FF".
                entryName = toKeyName(entryKey);
                success = writeFile(new CacheRecord(webappsDir + entryName, entrySize, buffer));
            }
        }

        return success;
    }

    /**
     * Fill passed vector with the stored keys
     */
    public final synchronized void listKeys(Vector keys, String key, boolean nameIsHex) {

        String hashName;
        FileConnection fc = null;
        Enumeration items;
        String name;

        if ((hashName = hashKey(key)) != null) {

            try {
                // The directory is found by the hashed key, as in loadEntry.
                fc = (FileConnection)Connector.open(webappsDir + hashName, Connector.READ);
                if (fc.exists() && fc.isDirectory()) {
                    items = fc.list();
                    while (items.hasMoreElements()) {
                        name = (String) items.nextElement();
                        // The index file and contentType_ files sit beside the entries but are not
                        // entry keys.
                        if (!name.equals(indexFileName) && !name.startsWith("contentType_")) {
                            if (nameIsHex) {
                                // convert hexadecimal file name to decimal
                                name = Long.toString(Long.parseLong(name, 16));
                            }
                            // For example "0000000000FF" is added as "255". A name that is not
                            // valid hex throws, which ends the listing silently; names added
                            // before that stay in the vector.
                            keys.addElement(name);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (fc != null) fc.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * String-dump all the keys in cache
     * @param key String
     * @return String with keys
     */
    public final synchronized String dumpKeys(String key) {

        StringBuffer s = new StringBuffer("");
        Vector v = new Vector();
        // With nameIsHex false, names are listed as stored, so an entry shows as 12-digit hex, for
        // example "#0000000000FF ".
        listKeys(v, key, false);
        long n = v.size();

        for (int i = 0; i < n; i++) {
            // Produces "#a #b " with a trailing space, or "" when nothing is stored.
            s.append("#").append(v.elementAt(i)).append(" ");
        }

        return s.toString();
    }

    /**
     * Load a cache entry
     *
     * @param entryKey key of cache entry
     * @param key containing key for which entry is loaded
     * @param ps page which made this call
     *
     * @return CacheRecord or null
     */
    public final synchronized CacheRecord loadEntry(long entryKey, String key, DocumentView ps) {

        CacheRecord r = null;
        String hashName;

        if ((hashName = hashKey(key)) != null) {
            // The directory is found through hashKey, so the entry must sit under the hashed name.
            r = readFile(webappsDir + hashName + '/', toKeyName(entryKey), ps);
        }

        return r;
    }

    /**
     * Read cached file from filesystem
     *
     * @param dir String
     * @param fileName String
     * @param ps source page, to check size limit
     * @return CacheRecord or null
     */
    private CacheRecord readFile(String dir, String fileName, DocumentView ps) {

        FileConnection fc = null;
        InputStream in = null;
        int len = -1;
        byte b[] = null;
        long fLen = 0;

        try {

            fc = (FileConnection)Connector.open(dir + fileName, Connector.READ);

            // An empty or unreadable file leaves b null, so the method returns null.
            if (fc.canRead() && (fLen = fc.fileSize()) > 0) {

                if (ps != null) {
                    // If checkSizeLimit throws, the exception is caught below and null is
                    // returned.
                    ps.checkSizeLimit((int)fLen);
                }

                b = new byte[(int)fLen];
                in = fc.openDataInputStream();

                // entry files start with a 4-byte size
                if (!fileName.equals(indexFileName)) {
                    int oSize;
                    byte[] oSizeBuf = new byte[4];
                    in.read(oSizeBuf, 0, oSizeBuf.length);
                    oSize = ByteUtils.readInt(oSizeBuf, 0);
                    // len holds the size stored in the header. It stays -1 for the index file.
                    len = oSize;
                }

                in.read(b, 0, b.length);
            }
        } catch (Exception e) {
            // Any failure, including a rejected size limit, turns the result into null instead of
            // an exception.
            b = null;
        } finally {
            try {
                if (in != null) in.close();
                if (fc != null) fc.close();
            } catch (Exception ex) { }
        }

        if (b != null) {
            // The record's key here is only the file name, while writeFile opens its record's key
            // as a full file URL, so a record read back cannot be handed to writeFile unchanged.
            return new CacheRecord(fileName, len, b);
        } else {
            return null;
        }
    }

    /**
     * Clear cached entries
     * If <code>key</code> is "All", the whole file cache will be destroyed
     *
     * @param key String
     */
    public final synchronized void clear(String key) {

        String webappsDir;

        // "All" removes the webapps root itself; any other key removes only that subdirectory.
        if (key.equals("All")) {
            // Deleting the root is recoverable, because put runs ensureDir on the root before
            // creating the key directory.
            webappsDir = this.webappsDir;
        } else {
            // No trailing '/' is added, because deleteRecursive builds child paths from getURL
            // rather than from this string.
            webappsDir = this.webappsDir + key;
        }

        deleteRecursive(webappsDir);
    }

    /**
     * Delete a directory recursively, including the directory itself.
     *
     * @param dirName String
     */
    private void deleteRecursive(String dirName) {

        String path;
        FileConnection parent = null;
        FileConnection fc = null;
        Enumeration items;

        try {
            parent = (FileConnection)Connector.open(dirName, Connector.READ_WRITE);
            if (parent.exists()) {
                items = parent.list();
                while (items.hasMoreElements()) {
                    // getURL of a directory ends with '/', so the child name can be appended
                    // directly.
                    path = parent.getURL() + (String) items.nextElement();
                    fc = (FileConnection)Connector.open(path, Connector.READ_WRITE);
                    if (fc.isDirectory()) {
                        // The handle is closed before recursing, so no connection stays open while
                        // the subtree is deleted.
                        fc.close();
                        deleteRecursive(path);
                    } else {
                        fc.delete();
                        fc.close();
                    }
                }

                // Runs only after every child has been deleted, since a directory must be empty
                // before it can be deleted.
                parent.delete();
            }
        } catch (Exception e) {
            // An exception ends the walk of this directory where it happened. Children not yet
            // reached stay on disk, the directory itself is not deleted, and the error is printed,
            // not thrown.
            e.printStackTrace();
        } finally {
            try {
                if (parent != null) parent.close();
                if (fc != null) fc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Write cache record to file storage
     *
     * See {@link FileCache#loadEntry(long, String, DocumentView)} for the reading side
     *
     * @param r CacheRecord
     * @return boolean True if success
     */
    private boolean writeFile(CacheRecord r) {

        FileConnection fc = null;
        OutputStream out = null;
        boolean success = false;

        try {

            // r.key is a full file URL here, not a cache key.
            fc = (FileConnection)Connector.open(r.key, Connector.READ_WRITE);

            if (!fc.exists()) {
                // A file must exist before an output stream can be opened on it, so a new one is
                // created first.
                fc.create();
            }

            if (fc.canWrite()) {

                out = fc.openDataOutputStream();

                // Entry records get a 4-byte size prefix; index records, with size -1, do not.
                if (r.size != -1) {
                    // write size
                    byte b[] = new byte[4];
                    // readFile decodes this header with ByteUtils.readInt, so both sides must use
                    // the same byte layout. The value is the entrySize passed to putEntry, which
                    // need not equal the body length.
                    ByteUtils.writeInt(r.size, b, 0);
                    out.write(b, 0, b.length);
                }

                out.write(r.body, 0, r.body.length);
                // Set only after both writes return, so a partial write reports false.
                success = true;
            }

        } catch (Exception e) {
            success = false;
        } finally {
            try {
                // Each close has its own try, so a failing stream close still lets the connection
                // close.
                if (out != null) out.close();
            } catch (Exception e2) { }
            try {
                if (fc != null) fc.close();
            } catch (Exception ex2) { }
        }

        return success;
    }

    /**
     * Check directory exists, create if necessary
     *
     * @param dirName String
     * @return boolean
     */
    private boolean ensureDir(String dirName) {

        FileConnection fc = null;
        boolean exists = true;

        // Try open
        try {
            fc = (FileConnection)Connector.open(dirName, Connector.READ_WRITE);
            if (!fc.exists()) {
                // The result is true when the directory already existed or mkdir returned; any
                // exception gives false.
                fc.mkdir();
            }
        } catch (Exception e) {
            exists = false;
        } finally {
            try {
                if (fc != null) fc.close();
            } catch (Exception ex) {
            }
        }

        return exists;
    }

    /**
     * Convert long to upper-case hexadecimal String, zero-padded
     * to 12 places for nice readable file lists.
     *
     * @param l long
     * @return String
     */
    private String toKeyName(long l) {

        String hexKey;
        int keyLen;
        StringBuffer zeros;

        if ((hexKey = Long.toString(l, 16)) != null) {
            hexKey = hexKey.toUpperCase();
            // Values longer than 12 hex digits are kept without padding. Negative values keep
            // their leading '-'.
            if ((keyLen = hexKey.length()) < 12) {
                zeros = new StringBuffer("");
                // Padding goes in front of any sign. For example, 4096 gives "1000" and then
                // "000000001000", and -255 gives "-FF" and then "000000000-FF".
                for (int i = 0; i < (12 - keyLen); i++) {
                    zeros.append("0");
                }
                hexKey = zeros.toString() + hexKey;
            }
        }

        return hexKey;
    }

    /**
     * Get total file cache size
     * @return long size of file cache on disk
     */
    public final long getSize() {

        FileConnection fc = null;
        long size = 0;

        try {
            fc = (FileConnection)Connector.open(webappsDir, Connector.READ_WRITE);
            if (fc.exists()) {
                // Counts subdirectories too. The method is not synchronized, and any failure
                // yields 0.
                size = fc.directorySize(true);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (fc != null) fc.close();
            } catch (Exception ex) {
            }
        }

        return size;
    }


	/**
	 * Class object used as lock for lazy initialization
	 */
	public static Class cachedClass;

	/**
	 * A ClassNotFoundException becomes a NoClassDefFoundError, which is an Error, so callers need
	 * no catch clause.
	 */
	public static final Class loadClass(String clazz) {
	try {
			return Class.forName(clazz);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
