/*
 * Shows a blocking Form for a plain message, an OK/Cancel question, a text prompt or a user and
 * password prompt, and returns the answer to the caller. Each public method stores any input in
 * static fields and calls show. show builds the form, puts it on screen and polls every 200 ms
 * until commandAction stores the answer and sets done; commandAction runs when OK or Cancel is
 * chosen. All state is static, so only one dialog can run at a time. show must run on a thread
 * other than the one that delivers commands, or done never turns true.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class Dialogs
 implements CommandListener
{
  private static boolean done;
  private static Dialogs instance = new Dialogs();
  private static Form form;
  private static TextField textField;
  private static TextField userField;
  private static TextField passwordField;
  private static int mode;
  private static String initialValue;
  private static String result;
  private static boolean confirmed;

  private Dialogs() {}

  public static final void showMessage(String message)
  {
    instance.show(0, message);
  }

  public static final boolean confirm(String message)
  {
    instance.show(1, message);
    return confirmed;
  }

  public static final String promptText(String message, String value)
  {
    initialValue = value;
    instance.show(2, message);
    // Null on Cancel; on OK, the field's text, which may be empty.
    return result;
  }

  public static final String promptLogin(String message)
  {
    instance.show(3, message);
    return result;
  }

  // Shows the form and blocks until one of its commands is chosen
  private void show(int dialogMode, String message)
  {
    mode = dialogMode;
    form = new Form("");
    result = null;
    done = false;
    form.append(message);
    if (dialogMode == 2)
    {
      // 524288 is the MIDP NON_PREDICTIVE constraint; the password field's 589824 adds PASSWORD,
      // so its input is masked.
      textField = new TextField("", initialValue, 1024, 524288);
      textField.setInitialInputMode(BrowserSettings.get(112));
      form.append(textField);
    }
    else if (dialogMode == 3)
    {
      userField = new TextField(StringTable.getString(169), "", 1024, 524288);
      passwordField = new TextField(StringTable.getString(168), "", 1024, 589824);
      userField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
      passwordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
      form.append(userField);
      form.append(passwordField);
    }
    form.addCommand(AppState.getInstance().okCommand);
    // A plain message gets only OK, so mode 0 always leaves confirmed true.
    if (dialogMode != 0) {
      form.addCommand(AppState.getInstance().cancelCommand);
    }
    form.setCommandListener(this);
    BrowserCanvas.getInstance().showDisplayable(form);
    if ((dialogMode == 3) && (userField != null)) {
      Display.getDisplay(nWeb.getInstance()).setCurrentItem(userField);
    }
    while (!done) {
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException e) {}
    }
    BrowserCanvas.getInstance().showSelf();
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    // Any other command leaves done false, so the wait in show goes on.
    if ((command == AppState.getInstance().okCommand) || (command == AppState.getInstance().cancelCommand))
    {
      String text;
      switch (mode)
      {
      case 0: 
      case 1: 
        confirmed = command == AppState.getInstance().okCommand;
        break;
      case 2: 
        text = textField.getString();
        result = command == AppState.getInstance().okCommand ? text : null;
        break;
      case 3: 
        text = userField.getString();
        String password = passwordField.getString();
        // Cancel gives null; OK passes the two fields joined by a colon, such as "u:p", to
        // StringUtil.encodeCredentials.
        result = command == AppState.getInstance().okCommand ? StringUtil.encodeCredentials(new StringBuffer().append(text).append(':').append(password).toString()) : null;
        break;
      default: 
        break;
      }
      done = true;
    }
  }
}
