package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.*;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.velvavio.j2me.browser.nWeb;

/**
 * Forms on a fetched page, filled and sent as the user does through the MIDlet (MicroEmulator
 * headless) and the proxy stand-in: the origin receives the values under its own field names.
 */
public class FormTest {
    /** The last upload the origin took: its body (bytes as ISO-8859-1) and content type. */
    private static volatile String upload, uploadType;
    /**
     * Counts the requests /upload-to has taken over the whole run; tests compare it before and
     * after their own send.
     */
    private static volatile int uploads;

    @BeforeClass
    public static void pages() throws Exception {
        // A login form with a text field, a password, an unticked checkbox, a hidden value and a
        // named submit button.
        serveHtml("/login", "Login", "<form method=\"post\" action=\"/submit\"><input name=\"user\">"
                + "<input type=\"password\" name=\"pass\"><input type=\"checkbox\" name=\"keep\" value=\"on\">"
                + "<input type=\"hidden\" name=\"h\" value=\"1\"><input type=\"submit\" name=\"go\" value=\"Go\"></form>");
        // The GET form starts with a value in q, a ticked checkbox and option b selected; a
        // paragraph follows the form.
        serveHtml("/get", "Find", "<form method=\"get\" action=\"/submit\"><input name=\"q\" value=\"x\">"
                + "<input type=\"checkbox\" name=\"c\" value=\"yes\" checked><select name=\"s\"><option value=\"a\">A</option><option value=\"b\" selected>B</option></select>"
                + "<input type=\"submit\" name=\"go\" value=\"Find\"></form><p>after the form</p>");
        serveHtml("/upload", "Upload", "<form method=\"post\" action=\"/upload-to\" enctype=\"multipart/form-data\">"
                + "<input name=\"title\"><input type=\"file\" name=\"doc\"><input type=\"submit\" name=\"go\" value=\"Send\"></form>");
        // The fields here have a maxlength of 4, two radios with the first checked, options
        // without values, and a reset button.
        serveHtml("/choice", "Choice", "<form action=\"/submit\"><input name=\"t\" value=\"a\" maxlength=\"4\">"
                + "<input type=\"radio\" name=\"r\" value=\"1\" checked><input type=\"radio\" name=\"r\" id=\"r2\" value=\"2\">"
                + "<select name=\"s\"><option>a</option><option>b</option><option>c</option></select>"
                + "<input type=\"reset\" name=\"undo\"><input type=\"submit\" name=\"go\" value=\"Go\"></form>");
        serveHtml("/submit", "thanks", "thanks");
        // The handler decodes the body as ISO-8859-1 so each byte maps to exactly one char, which
        // lets the binary parts be compared as strings.
        serve("/upload-to", null, new HttpHandler() { // keeps the body as bytes, and answers after a second
            public void handle(HttpExchange ex) throws IOException {
                uploadType = ex.getRequestHeaders().getFirst("Content-Type");
                upload = new String(readAll(ex.getRequestBody()), "ISO-8859-1");
                uploads++;
                try {
                    // The one-second delay keeps the upload's progress screen up long enough for
                    // the test to catch it.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                byte[] page = "<html><head><title>thanks</title></head><body>thanks</body></html>".getBytes("UTF-8");
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            }
        });
        browser();
        BrowserSettings.set(86, "Disabled"); // no offer to save the login (PasswordTest)
    }

    /**
     * Focuses the field and types into it through the editor the page opens for it (its dialog or
     * a TextBox), and presses OK.
     */
    static void type(DocumentView page, HtmlNode field, String text) throws Exception {
        // The field gets the focus first, as the arrow keys would leave it, and select (1029) then
        // opens its editor.
        page.scroller.pageContent.onEvent(field, 0, 0); // focused, as the arrow keys leave it
        page.handleInput(1029, 0, field);
        Displayable editor = null;
        // The editor is up once the current Displayable stops being the browser canvas; the wait
        // is at most 50 times 100 ms.
        for (int i = 0; i < 50 && (editor = nWeb.display.getCurrent()) instanceof BrowserCanvas; i++) {
            Thread.sleep(100);
        }
        if (editor instanceof Form) {
            ((TextField) ((Form) editor).get(0)).setString(text);
        } else {
            ((TextBox) editor).setString(text);
        }
        // OK goes through the page's own command handler, and the wait that follows lets the
        // canvas return before the next step.
        page.commandAction(AppState.getInstance().okCommand, editor);
        for (int i = 0; i < 50 && !(nWeb.display.getCurrent() instanceof BrowserCanvas); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void twoFieldsAndACheckboxReachTheOrigin() throws Exception {
        HtmlPage page = (HtmlPage) load("/login", "Login");
        type(page, page.getElement("user"), "ann");
        type(page, page.getElement("pass"), "s3cret");
        page.handleInput(1029, 0, page.getElement("keep"));
        press(page.getElement("go"), "thanks");
        // The fields arrive in document order: the ticked checkbox sends its value "on", the
        // hidden field is included, and the pressed button's name and value come last.
        assertEquals("user=ann&pass=s3cret&keep=on&h=1&go=Go", lastBody);
    }

    @Test
    public void getFormSendsTheValuesCheckedAndChosenAndStopsAtTheFormsEnd() throws Exception {
        HtmlPage page = (HtmlPage) load("/get", "Find");
        // setFieldValue skips the editor; the space is sent as "+", and the preset checkbox and
        // option go as they were.
        page.setFieldValue(page.getElement("q"), "a b");
        press(page.getElement("go"), "thanks");
        assertEquals("q=a+b&c=yes&s=b&go=Find", lastQuery);
    }

    /** Chooses the entry in the phone's file picker (the list the file-select service shows). */
    private static void choose(String entry) throws Exception {
        List picker = null;
        // The wait is for a List that shows the entry, since the picker may still be on the
        // previous folder.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            Displayable shown = nWeb.display.getCurrent();
            if (shown instanceof List && indexOf(picker = (List) shown, entry) >= 0) {
                break;
            }
        }
        picker.setSelectedIndex(indexOf(picker, entry), true);
        // The picker's listener is read by reflection, and SELECT_COMMAND is passed to it as
        // selecting an entry would.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(picker)).commandAction(List.SELECT_COMMAND, picker);
    }

    /** Puts a file into the phone's memory (the emulator's JSR-75 root c/). */
    private static void write(String name, byte[] data) throws IOException {
        // The path is under the emulator's root c/; the file is created only when it does not yet
        // exist.
        FileConnection file = (FileConnection) Connector.open("file:///c/" + name);
        if (!file.exists()) {
            file.create();
        }
        OutputStream out = file.openOutputStream();
        out.write(data);
        out.close();
        file.close();
    }

    private static int indexOf(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void chosenFileIsUploadedWholeInAMultipartBody() throws Exception {
        // The values are i * 7 cut to a byte, so the pattern repeats, and the 20000 bytes are
        // checked byte for byte in the multipart body.
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        write("notes.bin", data);

        int sent = uploads;
        HtmlPage page = (HtmlPage) load("/upload", "Upload");
        type(page, page.getElement("title"), "mine");
        page.handleInput(1029, 0, page.getElement("doc"));
        // The first choice opens the root c/, and the second picks the file in it.
        choose("c/");
        choose("notes.bin");
        for (int i = 0; i < 50 && !page.hasUploads(); i++) {
            Thread.sleep(100);
        }
        BrowserMenu progress = null;
        page.handleInput(1029, 0, page.getElement("go"));
        // The progress screen is the top window with depth 410; it is polled every 10 ms while the
        // origin holds its answer.
        for (int i = 0; i < 500 && progress == null; i++, Thread.sleep(10)) { // the origin answers after a second
            BaseScreen top = BrowserCanvas.getInstance().getTopWindow();
            progress = top.depth == 410 ? (BrowserMenu) top : null;
        }
        assertEquals(new Long(data.length), progress.progressState[0]); // the upload's progress screen: its total
        waitFor("thanks");
        assertEquals(sent + 1, uploads); // sent once, by its button
        assertTrue(uploadType.startsWith("multipart/form-data; boundary="));
        // (?s) lets the pattern span lines: the title part's headers, a blank line, then the value
        // mine.
        assertTrue(upload, upload.matches("(?s).*name=\"title\"[^\r]*\r\n\r\nmine\r\n.*"));
        assertTrue(upload.contains("name=\"doc\"; filename=\"notes.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                + new String(data, "ISO-8859-1") + "\r\n--"));
    }

    @Test
    public void radioAndSelectChoicesAreSentAndResetRestoresTheFirstValues() throws Exception {
        HtmlPage page = (HtmlPage) load("/choice", "Choice");
        type(page, page.getElement("t"), "bcde");
        page.handleInput(1029, 0, page.getElement("r2"));
        page.handleInput(1029, 0, page.getElement("s")); // the select's list of options
        BaseScreen list = null;
        for (int i = 0; i < 50 && (list = BrowserCanvas.getInstance().getTopWindow()).depth != 260; i++) {
            Thread.sleep(100);
        }
        // With key 44 the list moves to option c, the third option.
        list.handleKey(44, 2, 0); // "c"
        list.handleKey(1, 0, 0);
        press(page.getElement("go"), "thanks");
        // The options have no value attribute, so their text is sent; t keeps all four typed
        // characters.
        assertEquals("t=bcde&r=2&s=c&go=Go", lastQuery);

        // A fresh load gives a new page, so the reset below starts from the first visit's
        // defaults.
        page = (HtmlPage) load("/choice", "Choice");
        type(page, page.getElement("t"), "x");
        page.handleInput(1029, 0, page.getElement("r2"));
        page.handleInput(1029, 0, page.getElement("undo"));
        press(page.getElement("go"), "thanks");
        // Reset puts back the initial values: t=a, the first radio checked, and the first option,
        // since none is marked selected.
        assertEquals("t=a&r=1&s=a&go=Go", lastQuery);
    }

    @Test
    public void theEditorKeepsToTheFieldsMaximumLength() throws Exception {
        HtmlPage page = (HtmlPage) load("/choice", "Choice");
        page.handleInput(1029, 0, page.getElement("t"));
        Displayable editor = null;
        for (int i = 0; i < 50 && !((editor = nWeb.display.getCurrent()) instanceof Form); i++) {
            Thread.sleep(100);
        }
        TextField text = (TextField) ((Form) editor).get(0);
        // The TextField's limit comes from maxlength, and it opens with the field's current value.
        assertEquals(4, text.getMaxSize());
        assertEquals("a", text.getString());
        page.commandAction(AppState.getInstance().cancelCommand, editor);
    }

    @Test
    public void aFileOverTheLimitIsRefusedAndALargeOneIsSentOnlyOnceConfirmed() throws Exception {
        // 5242881 is one byte over 5 × 1024 × 1024; 600000 is over 500 × 1024 = 512000 but under
        // the first limit.
        write("huge.bin", new byte[5242881]); // over 5 MB
        write("large.bin", new byte[600000]); // over 500 KB
        HtmlPage page = (HtmlPage) load("/upload", "Upload");
        page.handleInput(1029, 0, page.getElement("doc"));
        choose("c/");
        choose("huge.bin");
        BaseScreen top = null;
        for (int i = 0; i < 50 && (top = BrowserCanvas.getInstance().getTopWindow()).depth != 350; i++) {
            Thread.sleep(100);
        }
        // The refused file leaves a depth-350 message, no pending upload and an empty file field.
        assertEquals(350, top.depth); // the message
        assertFalse(page.hasUploads());
        assertEquals("", page.getFieldValue(page.getElement("doc")));
        top.handleKey(3, 0, 0);

        page.handleInput(1029, 0, page.getElement("doc"));
        choose("c/");
        choose("large.bin");
        for (int i = 0; i < 50 && !page.hasUploads(); i++) {
            Thread.sleep(100);
        }
        page.handleInput(1029, 0, page.getElement("go"));
        // The confirmation, depth 398, is the top window as soon as submit is pressed, with no
        // wait, and the body is sent only after key 5 on it.
        assertEquals(398, (top = BrowserCanvas.getInstance().getTopWindow()).depth); // asks first
        top.handleKey(5, 0, 0);
        waitFor("thanks");
        assertTrue(upload.contains("filename=\"large.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                + new String(new byte[600000], "ISO-8859-1") + "\r\n--"));
    }
}
