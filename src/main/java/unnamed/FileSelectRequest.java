package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Asks the phone's file-selection service (local message protocol, like ImageScaler's scaling
 * service) for a file to upload through a form's file field. The request is an event "Select"
 * with a transaction id and the accepted type ("*", any file); the reply is an event "Select"
 * with the same id, a status ("Complete", or anything else for no file) and the chosen file's
 * path. A chosen file is queued on the page (DocumentView.addUpload, keyed by the field id) and
 * its name becomes the field's value. connection stays null when the service cannot be reached.
 */
public final class FileSelectRequest extends LocalMessageClient {

    private static int nextTransactionId = 1;

    private DocumentView page;

    private HtmlNode field;

    private int transactionId = -1;

    public FileSelectRequest(DocumentView page, HtmlNode field) {
        super("localmsg://nokia.file-select", "1.0", false);
        this.page = page;
        this.field = field;
    }

    public final void sendRequest() {
        try {
            DataEncoder encoder = new DataEncoder("Conv-BEB");
            encoder.putStart(14, "event");
            encoder.put(13, "name", "Select");
            // The id is taken before sending, so it advances even when the send fails. Ids start
            // at 1, so the -1 default matches no id this class issues.
            this.transactionId = nextTransactionId++;
            encoder.put(5, "trans_id", (long) this.transactionId);
            encoder.put(10, "type", "*");
            encoder.putEnd(14, "event");
            this.send(encoder.getData());
        } catch (Exception e) {
            // disconnect also drops the page and field, so nothing is attached after a failure.
            this.disconnect();
        }
    }

    public final void onMessage(DataDecoder decoder) {
        try {
            decoder.getStart(14);
            String name = decoder.getString(13);
            long id = decoder.getInteger(5);
            String status = decoder.getString(10);
            String path = decoder.getString(11);
            decoder.getEnd(14);
            // A reply with another name or id is ignored, and the connection stays open for the
            // matching one.
            if ("Select".equals(name) && id == this.transactionId) {
                // The page and field are copied first because disconnect sets both fields to null.
                DocumentView view = this.page;
                HtmlNode target = this.field;
                this.disconnect();
                if ("Complete".equals(status) && path != null && view != null && target != null) {
                    this.attach(view, target, path);
                }
            }
        } catch (Exception e) {
            this.disconnect();
        }
    }

    public final void disconnect() {
        super.disconnect();
        this.page = null;
        this.field = null;
    }

    /**
     * The service gives a native path; the upload reads the file through its file URL, and the
     * image scaler takes the native path.
     */
    private void attach(DocumentView view, HtmlNode target, String path) {
        String fileUrl = StringUtil.toFileUrl(StringUtil.toPath(path.replace('\\', '/')));
        // This keeps the text after the last '/' or '\\'. For example, "C:\\Data\\a.jpg" gives
        // "a.jpg". With neither separator, both indexes are -1 and the whole path is kept.
        String shortName = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        // If the file cannot be opened, size stays -1 and the upload is still offered to the page.
        long size = -1L;
        try {
            FileConnection file = (FileConnection) Connector.open(fileUrl, Connector.READ);
            size = file.fileSize();
            file.close();
        } catch (Throwable e) {
        }
        // The field shows the file name only when the page accepts the upload.
        if (view.addUpload(fileUrl, path, shortName, mimeOf(shortName), size, target.getFieldId())) {
            view.setFieldValue(target, shortName);
        }
    }

    private static String mimeOf(String fileName) {
        String lower = fileName.toLowerCase();
        // With no dot, lastIndexOf gives -1 and the whole name is compared, so "readme" maps to
        // "application/octet-stream". "Photo.JPG" gives "jpg" and so "image/jpeg".
        String ext = lower.substring(lower.lastIndexOf('.') + 1);
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            return "image/jpeg";
        } else if (ext.equals("png")) {
            return "image/png";
        } else if (ext.equals("gif")) {
            return "image/gif";
        } else if (ext.equals("txt")) {
            return "text/plain";
        } else if (ext.equals("mp3")) {
            return "audio/mpeg";
        } else if (ext.equals("mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }
}
