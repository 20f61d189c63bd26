/*
 * Asks a local image-processing service over a message channel to scale a picture and passes the
 * scaled file's path and size back to a DocumentView. scale encodes a Scale event with a fresh
 * transaction id, records the source path for that id and sets converting. onMessage decodes each
 * reply; for the latest transaction it calls setUploadInfo, clears converting and wakes threads
 * waiting on this object. An OutOfMemory reply empties the output directory and resends the
 * request once. Any encoding or decoding failure disconnects, which also drops the listener.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ImageScaler extends LocalMessageClient implements Theme {

    /**
     * Set by scale; cleared by cancel, by completion or final failure of the latest transaction,
     * and by an encoding failure.
     */
    public boolean converting = false;

    private DocumentView listener = null;
    private int listenerId = -1;
    /**
     * The ids are static and so shared by every instance; only the reply whose id equals
     * lastTransactionId reaches the listener, so replies to older requests are ignored.
     */
    private static int nextTransactionId = 1;
    private static int lastTransactionId = -1;
    /**
     * Learned from the first completed reply and kept for all instances, which lets the static
     * clearOutputDirectory work without an instance.
     */
    private static String outputDirectory = null;
    public String sourceFileName;
    /**
     * Maps each transaction id, as a Long, to the file name sent in its request, so that an
     * OutOfMemory reply can resend the same file.
     */
    private Hashtable pendingNames = null;
    /**
     * Marks that one retry has already been sent; a Complete reply resets it.
     */
    private boolean retrying = false;

    public ImageScaler(DocumentView listener) {
        super("localmsg://nokia.image-processing", "1.0", false);
        this.listener = listener;
        this.pendingNames = new Hashtable();
    }

    public static final String getOutputDirectory() {
        return outputDirectory;
    }

    public final void scale(String fileName, String inputName, int listenerId) {
        // The connection is opened lazily; if it still fails, scale returns without touching
        // converting or the ids.
        if (!connected) start();
        if (!connected) return;
        this.listenerId = listenerId;
        sourceFileName = inputName;
        converting = true;
        try {
            DataEncoder encoder = new DataEncoder("Conv-BEB");
            encoder.putStart((short) 14, "event");
            encoder.put((short) 13, "name", "Scale");
            encoder.put((short) 5, "trans_id", nextTransactionId);
            // Example: the first call sends trans_id 1, then lastTransactionId is 1 and
            // nextTransactionId is 2.
            lastTransactionId = nextTransactionId;
            ++nextTransactionId;
            encoder.put((short) 11, "filename", fileName);
            encoder.putStart((short) 15, "limits");
            // Requests at most 640 pixels in each dimension, the whole image kept, at quality 60.
            encoder.put((short) 5, "max_vres", 640L);
            encoder.put((short) 5, "max_hres", 640L);
            encoder.putEnd((short) 15, "limits");
            encoder.put((short) 10, "aspect", "FullImage");
            encoder.put((short) 2, "quality", 60L);
            encoder.putEnd((short) 14, "event");
            send(encoder.getData());
            if (pendingNames != null) {
                // The entry is stored only after send returns, so a request that failed to send
                // leaves no entry behind.
                pendingNames.put(new Long(lastTransactionId), fileName);
            }
        } catch (Exception ignored) {
            converting = false;
            disconnect();
        }
    }

    /**
     * A Cancel is sent only while a conversion is outstanding. converting is cleared before
     * sending, and the Cancel reply merely removes the pending entry.
     */
    public final void cancel() {
        if (!connected) start();
        if (!connected) return;
        try {
            if (converting && lastTransactionId != -1) {
                converting = false;
                DataEncoder encoder = new DataEncoder("Conv-BEB");
                encoder.putStart((short) 14, "event");
                encoder.put((short) 13, "name", "Cancel");
                encoder.put((short) 5, "trans_id", lastTransactionId);
                encoder.putEnd((short) 14, "event");
                send(encoder.getData());
            }
        } catch (Exception ignored) {
            disconnect();
        }
    }

    public final void disconnect() {
        super.disconnect();
        // With the listener gone, a later Complete reply is still decoded but delivers nothing.
        listener = null;
    }

    public final void onMessage(DataDecoder decoder) {
        try {
            // The fields must arrive in exactly this order; any mismatch throws and ends in
            // disconnect.
            decoder.getStart((short) 14);
            String name = decoder.getString((short) 13);
            long transactionId = decoder.getInteger((short) 5);
            String status = decoder.getString((short) 10);
            String path = decoder.getString((short) 11);
            decoder.getEnd((short) 14);
            if ("Scale".equals(name)) {
                if ("Complete".equals(status)) {
                    retrying = false;
                    if (pendingNames != null) {
                        pendingNames.remove(new Long(transactionId));
                    }
                    String fileUrl = StringUtil.toFileUrl(path);
                    // The raw path becomes fileUrl, used for the output directory. A second copy
                    // is normalised through toPath and then toFileUrl and opened read-only to get
                    // its size, which stays -1 if the open or size query fails.
                    String filePath = StringUtil.toPath(path);
                    filePath = StringUtil.toFileUrl(filePath);
                    long fileSize = -1L;
                    try {
                        FileConnection fileConnection = (FileConnection) Connector.open(filePath, 1);
                        fileSize = fileConnection.fileSize();
                        fileConnection.close();
                    } catch (Throwable ignored) {

                    }

                    // Delivering the result, clearing converting and notifyAll happen together
                    // under the monitor that waiting threads hold.
                    synchronized (this) {
                        if (transactionId == lastTransactionId && listener != null) {
                            listener.setUploadInfo(listenerId, filePath, fileSize);
                            converting = false;
                            notifyAll();
                        }
                    }

                    if (outputDirectory == null) {
                        outputDirectory = fileUrl.substring(0, fileUrl.lastIndexOf('/'));
                    }
                } else if ("OutOfMemory".equals(status)) {
                    String inputPath = null;
                    if (pendingNames != null) {
                        inputPath = (String) pendingNames.get(new Long(transactionId));
                    }
                    String inputName = null;
                    if (inputPath != null) {
                        // Keeps the text after the last backslash, e.g. "C:\pics\x.jpg" gives
                        // "x.jpg"; a path with no backslash is kept whole.
                        inputName = inputPath.substring(inputPath.lastIndexOf('\\') + 1);
                    }
                    if (pendingNames != null) {
                        pendingNames.remove(new Long(transactionId));
                    }
                    // Retry once after clearing previously scaled files
                    if (!retrying && inputPath != null && inputName != null) {
                        // The resend gets a new transaction id, so lastTransactionId moves to the
                        // retry and the failed id no longer matches. retrying is set only after
                        // scale returns.
                        clearOutputDirectory();
                        scale(inputPath, inputName, listenerId);
                        retrying = true;
                    } else if (transactionId == lastTransactionId) {
                        // Reached when a retry was already made or no source path was recorded;
                        // only the latest transaction's failure ends the wait.
                        converting = false;
                        // Called while holding this monitor, like the completion branch.
                        synchronized (this) {
                            notifyAll();
                        }
                    }
                }
            } else if ("Cancel".equals(name)) {
                if (pendingNames != null) {
                    pendingNames.remove(new Long(transactionId));
                }
            } else {
                if (pendingNames != null) {
                    pendingNames.remove(new Long(transactionId));
                }
                // An unknown event name is treated like a decode failure and leads to disconnect
                // in the catch below.
                throw new Exception("Image scaling response not recognized.");
            }
        } catch (Exception ignored) {
            disconnect();
        }
    }

    /**
     * Does nothing until a Complete reply has set the output directory. It opens the directory
     * read-write and deletes every listed entry; the first failure silently stops the loop, and
     * the directory connection is closed in finally.
     */
    public static final void clearOutputDirectory() {
        String dir = getOutputDirectory();
        if (dir != null) {
            FileConnection dirConnection = null;
            try {
                dirConnection = (FileConnection) Connector.open(dir, 3);
                Enumeration entries = dirConnection.list();
                while (entries.hasMoreElements()) {
                    String entry = (String) entries.nextElement();
                    // Each listed name is normalised through toPath before it is joined to the
                    // directory with a slash.
                    entry = StringUtil.toPath(entry);
                    String filePath = dir + "/" + entry;
                    FileConnection fileConnection = (FileConnection) Connector.open(filePath, 3);
                    fileConnection.delete();
                    if (fileConnection.isOpen()) {
                        fileConnection.close();
                    }
                }
            } catch (Throwable ignored) {

            } finally {
                if (dirConnection != null && dirConnection.isOpen()) {
                    try {
                        dirConnection.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
