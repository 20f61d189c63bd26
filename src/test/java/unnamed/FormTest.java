package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.BrowserHarness.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velvavio.j2me.browser.nWeb;

/**
 * Forms on a fetched page, filled and sent as the user does through the MIDlet (MicroEmulator
 * headless) and the proxy stand-in: the origin receives the values under its own field names.
 */
public class FormTest {

    @BeforeClass
    public static void pages() throws Exception {
        serveHtml("/login", "Login", "<form method=\"post\" action=\"/submit\"><input name=\"user\">"
                + "<input type=\"password\" name=\"pass\"><input type=\"checkbox\" name=\"keep\" value=\"on\">"
                + "<input type=\"hidden\" name=\"h\" value=\"1\"><input type=\"submit\" name=\"go\" value=\"Go\"></form>");
        serveHtml("/find", "Find", "<form action=\"/submit\"><input name=\"q\" value=\"x\">"
                + "<input type=\"submit\" name=\"go\" value=\"Find\"></form>");
        serveHtml("/page", "T", "<form method=\"post\" action=\"/submit\"><input name=\"q\" value=\"old\">"
                + "<input type=\"checkbox\" name=\"c\" value=\"yes\" checked>"
                + "<select name=\"s\"><option>a</option><option value=\"b\">B</option></select>"
                + "<input type=\"submit\" name=\"go\" value=\"Go\"></form>");
        serveHtml("/get", "Find", "<form method=\"get\" action=\"/submit\"><input name=\"q\" value=\"x\">"
                + "<select name=\"s\"><option value=\"a\">A</option><option value=\"b\" selected>B</option></select>"
                + "<input type=\"submit\" name=\"go\" value=\"Find\"></form><p>after the form</p>");
        serveHtml("/submit", "thanks", "thanks");
        browser();
        Settings2.set(86, "Disabled"); // no offer to save the login (PasswordTest)
    }

    /** Types into the field through the editor the page opens for it, and presses OK. */
    /** Types into the field through the editor the page opens for it (its dialog or a TextBox), and presses OK. */
    static void type(DocumentView page, HtmlNode field, String text) throws Exception {
        page.handleInput(1029, 0, field);
        Displayable editor = null;
        for (int i = 0; i < 50 && (editor = nWeb.display.getCurrent()) instanceof BrowserCanvas; i++) {
            Thread.sleep(100);
        }
        if (editor instanceof Form) {
            ((TextField) ((Form) editor).get(0)).setString(text);
        } else {
            ((TextBox) editor).setString(text);
        }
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
        assertEquals("user=ann&pass=s3cret&keep=on&h=1&go=Go", lastBody);
    }

    @Test
    public void formIsSubmittedByGetAndByPost() throws Exception {
        HtmlPage page = (HtmlPage) load("/find", "Find");
        page.setFieldValue(page.getElement("q"), "a b");
        press(page.getElement("go"), "thanks");
        assertEquals("q=a+b&go=Find", lastQuery);

        page = (HtmlPage) load("/page", "T");
        page.setFieldValue(page.getElement("q"), "new");
        press(page.getElement("go"), "thanks");
        assertEquals("q=new&c=yes&s=a&go=Go", lastBody);
    }

    @Test
    public void getFormSendsTheChosenOptionAndStopsAtTheFormsEnd() throws Exception {
        HtmlPage page = (HtmlPage) load("/get", "Find");
        press(page.getElement("go"), "thanks");
        assertEquals("q=x&s=b&go=Find", lastQuery);
    }
}
