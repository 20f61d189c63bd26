package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * The address dialog: a Form holding the text field first, then one item per typed address or
 * search. Choosing an item puts its text into the field and sends the first command (OK) to the
 * listener. A string that ends in 0x1E is a typed address (BrowserScreen.openUrlInput marks the
 * typed-URL entries so, as UrlCompleter marks its address hits); one without it is a search.
 * Mended: the marker was read the other way round, so every typed address chosen from the list
 * went to the search engine (or to the engine selector) instead of being opened. Subclasses choose how the
 * items look (createItem, setItemFont, ...).
 */
public class BaseItemFactory implements ItemCommandListener {
    public boolean open;
    /** True when the text in the field was chosen from a search item. */
    public boolean shownInput;
    public TextField textBox;
    public Form form;
    private Command[] commands;
    private CommandListener listener;
    private Vector searchItems = new Vector();

    /**
     * images, one per string, are the entries' own icons; the items here show the icon their
     * factory gives them.
     */
    public void init(String strings[], Image images[], int constraints, int maxSize, String backgroundName, String text, CommandListener commandListener, Command commands[], Ticker ticker, String title, Item items[]) {
        this.commands = commands;
        this.listener = commandListener;
        // Cleared, so items from an earlier init are not taken for search items.
        searchItems.removeAllElements();
        shownInput = false;
        form = new Form(title);
        textBox = new TextField(null, text, maxSize, constraints);
        form.append(textBox);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; strings != null && i < strings.length; ++i) {
            String entry = strings[i];
            // A null or empty string counts as a search; getItem then returns null and it is
            // skipped.
            boolean search = !(entry != null && entry.length() > 0 && entry.charAt(entry.length() - 1) == '\u001e');
            if (!search) {
                // The marker is stripped before the text is shown, so it never reaches the field.
                entry = entry.substring(0, entry.length() - 1);
            }
            // useIcon is true only for typed addresses.
            Item item = getItem(entry, !search);
            if (item == null) {
                continue;
            }
            setItemLayout(item, Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            setItemFont(item, font);
            if (commands != null && commands.length > 0) {
                // With the first command as default, selecting an item calls commandAction here,
                // which forwards it as that command.
                item.setDefaultCommand(commands[0]);
            }
            item.setItemCommandListener(this);
            if (search) {
                searchItems.addElement(item);
            }
            form.append(item);
        }
        // Extra items come after the entries and get no listener from this class.
        for (int i = 0; items != null && i < items.length; ++i) {
            form.append(items[i]);
        }
        if (ticker != null) {
            form.setTicker(ticker);
        }
        for (int i = 0; commands != null && i < commands.length; ++i) {
            form.addCommand(commands[i]);
        }
        // Form commands go straight to the caller's listener; item commands pass through choose()
        // first.
        form.setCommandListener(commandListener);
        BrowserCanvas.getInstance().switchDisplay(form);
    }

    public final void commandAction(Command command, Item item) {
        choose(item);
    }

    /**
     * Fills the field with the item's text and confirms the dialog.
     */
    public final void choose(Item item) {
        String text = getItemText(item);
        if (text == null) {
            return;
        }
        textBox.setString(text);
        // Decided by item identity, so only items built from unmarked strings count as searches.
        shownInput = searchItems.contains(item);
        if (listener != null && commands != null && commands.length > 0) {
            // Passes the form, so the listener treats a chosen item like OK pressed on the form.
            listener.commandAction(commands[0], form);
        }
    }

    public boolean isImageItem(Item item) {
        return false;
    }

    public Item getItem(String text, boolean useIcon) {
        return text != null && text.length() > 0 ? createItem(text, useIcon) : null;
    }

    /**
     * The base casts to StringItem; a subclass that makes other items in createItem must override
     * this and getItemText as well.
     */
    public void setItemFont(Item item, Font font) {
        ((StringItem) item).setFont(font);
    }

    public String getItemText(Item item) {
        return ((StringItem) item).getText();
    }

    public void setItemLayout(Item item, int layout) {
        item.setLayout(layout);
    }

    public Item createItem(String text, boolean useIcon) {
        return new StringItem(null, text, Item.HYPERLINK);
    }
}
