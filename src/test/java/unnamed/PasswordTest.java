package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The password manager (setting 86) and the autofill of earlier values, through the MIDlet
 * (MicroEmulator headless) and the proxy stand-in: a submitted login is offered for saving and
 * fills its form on the next visit.
 */
public class PasswordTest {

    /**
     * The pages are served before browser() starts the MIDlet, so the first load already finds all
     * of them.
     */
    @BeforeClass
    public static void pages() throws Exception {
        // Each user field is named after its page, so login() finds it from the path's last
        // segment, and each test's saved values, looked up by host and field name, stay apart.
        for (String name : new String[] {"user", "mail", "nick", "off"}) {
            serveHtml("/" + name, "Login", "<form method=\"post\" action=\"/submit\"><input name=\"" + name + "\">"
                    + "<input type=\"password\" name=\"pass\"><input type=\"submit\" name=\"go\" value=\"Go\"></form>");
        }
        serveHtml("/submit", "thanks", "thanks");
        browser();
    }

    /** Fills the login form and presses its Go (focused first, as the arrow keys leave it). */
    private static void login(String path, String user, String password) throws Exception {
        HtmlPage page = reopen(path);
        FormTest.type(page, page.getElement(path.substring(path.lastIndexOf('/') + 1)), user);
        FormTest.type(page, page.getElement("pass"), password);
        ConnectionNode go = page.getElement("go");
        page.scroller.pageContent.onEvent(go, 0, 0);
        page.handleInput(1029, 0, go);
    }

    /** Answers the dialog of the kind (392 save, 393 update) with the browser command. */
    private static void answer(int kind, int command) throws Exception {
        BaseScreen top = null;
        // Polls for up to about 5 s for a BrowserMenu of this depth; top keeps the last window
        // seen, so the assertion below reports what was shown instead.
        for (int i = 0; i < 50 && !((top = BrowserCanvas.getInstance().getTopWindow()) instanceof BrowserMenu && top.depth == kind); i++) {
            Thread.sleep(100);
        }
        assertEquals(kind, top.depth);
        top.handleKey(command, 0, 0);
        // The form is sent whatever the answer, so every answer ends on the thanks page.
        waitFor("thanks");
    }

    /** The page at path on the origin, or at the URL path names. */
    private static HtmlPage reopen(String path) throws Exception {
        // Absolute URLs, such as another host name for the same server, are loaded as they stand.
        browser().loadUrl(path.startsWith("http") ? path : url(path), 0L);
        return (HtmlPage) waitFor("Login");
    }

    private static String value(HtmlPage page, String name) {
        return page.getFieldValue(page.getElement(name));
    }

    @Test
    public void savedLoginFillsTheFormOnTheNextVisit() throws Exception {
        login("/user", "ann", "s3cret");
        answer(392, 5); // Yes
        // The posted body holds every field in form order, the submit button's name and value
        // included.
        assertEquals("user=ann&pass=s3cret&go=Go", lastBody);
        HtmlPage page = reopen("/user");
        assertEquals("ann", value(page, "user"));
        assertEquals("s3cret", value(page, "pass"));
    }

    @Test
    public void noSavesNothingAChangedPasswordAsksToUpdateAndClearingForgets() throws Exception {
        login("/mail", "bob", "pw1");
        answer(392, 6); // No: the form is still sent
        assertEquals("mail=bob&pass=pw1&go=Go", lastBody);
        // After No, nothing is filled on the next visit.
        assertEquals("", value(reopen("/mail"), "mail"));

        login("/mail", "bob", "pw1");
        answer(392, 5);
        // Reopening filled pw1 from the saved login; typing pw2 over it makes the offer an update
        // (393) rather than a save.
        login("/mail", "bob", "pw2"); // the filled password typed over
        answer(393, 5);
        assertEquals("pw2", value(reopen("/mail"), "pass"));

        BrowserScreen.getInstance().handleKey(42, 0, 0); // Settings, "Clear passwords"
        BaseScreen question = BrowserCanvas.getInstance().getTopWindow();
        assertEquals(384, question.depth);
        question.handleKey(5, 0, 0); // Yes
        assertEquals("", value(reopen("/mail"), "pass"));
    }

    @Test
    public void neverIsKeptForTheSite() throws Exception {
        String other = "http://localhost:" + origin.getAddress().getPort() + "/nick"; // a site of its own
        login(other, "cy", "x");
        answer(392, 7); // Never
        // Never is recorded per host, so this test uses a host of its own and leaves the other
        // tests' offers alone.
        assertTrue(PasswordManager.getInstance().isNeverSaved(StringUtil.hostOf(other)));
        login(other, "cy", "x");
        // Reaching the thanks page without answer() shows no dialog came before the send.
        waitFor("thanks"); // no offer this time
        assertEquals("", value(reopen(other), "nick"));
    }

    @Test
    public void managerOffOrAnEmptyPasswordOffersNothing() throws Exception {
        BrowserSettings.set(86, "Disabled");
        try {
            login("/off", "dee", "pw");
            waitFor("thanks");
        } finally {
            BrowserSettings.set(86, "Enabled");
        }
        login("/off", "dee", "");
        waitFor("thanks");
        assertEquals("off=dee&pass=&go=Go", lastBody);
        // -1 shows neither the disabled run nor the empty password stored a login for this host
        // and field.
        assertEquals(-1, PasswordManager.getInstance().findAttributeId(StringUtil.hostOf(url("/off")), "off"));
    }

    @Test
    public void typedValuesAreOfferedAgainInTheFieldsEditor() throws Exception {
        HtmlPage page = reopen("/user");
        FormTest.type(page, page.getElement("user"), "earlier");
        page = reopen("/user");
        page.handleInput(1029, 0, page.getElement("user"));
        javax.microedition.lcdui.Displayable editor = null;
        // The editor opens asynchronously; this waits up to about 5 s for the display to show a
        // Form.
        for (int i = 0; i < 50 && !((editor = com.velvavio.j2me.browser.nWeb.display.getCurrent()) instanceof Form); i++) {
            Thread.sleep(100);
        }
        boolean offered = false; // among the values typed before, under the text field
        // Item 0 is the text field itself; every later item must be a LinkItem or the cast fails.
        for (int i = 1; i < ((Form) editor).size(); i++) {
            offered |= "earlier".equals(((LinkItem) ((Form) editor).get(i)).text);
        }
        assertTrue(offered);
        // Cancelling closes the editor so the display returns to the page.
        page.commandAction(AppState.getInstance().cancelCommand, editor);
    }
}
