/*
 * Builds the suggestion list for a partly typed address from a fixed array of entries and a list
 * of domain endings read from "urlExt" (default "com", comma separated). In glob mode, entries
 * that start with the input come first, with a "\036" marker added. After them comes the input's
 * host part joined with each matching ending. Then any entry matching the input by glob (glob
 * mode) or by lower-case prefix (otherwise) is appended once, and a final pass moves marked
 * entries forward. The same Vector is cleared and reused on every call and returned in the result,
 * so a later suggest changes a list that a caller still holds.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Vector;

public final class UrlCompleter
 implements Theme
{
  private String[] entries;
  private Vector matches;
  private boolean globMode;
  private String[] extensions;

  public UrlCompleter(String[] entries, boolean globMode)
  {
    this.entries = entries;
    this.globMode = globMode;
    this.matches = new Vector();
    this.extensions = StringUtil.split(nWeb.getConfigValue("urlExt", "com"), ',');
  }

  // Entries ending in "\036" are marked ones; after the first count + 1 matches they are moved ahead of unmarked ones
  public final SuggestionResult suggest(String input)
  {
    SuggestionResult result = null;
    if (this.entries != null)
    {
      result = new SuggestionResult();
      this.matches.removeAllElements();
      String hostPrefix = "";
      String extPrefix = "";
      if ((input != null) && (!this.globMode)) {
        input = input.toLowerCase();
      }
      if ((this.globMode) && (input != null) && (input.length() > 0) && (!input.equals("www.")) && (!input.equals("http://www.")) && (!input.equals("https://www.")))
      {
        for (int j = 0; j < this.entries.length; j += 1)
        {
          String entry;
          if ((entry = this.entries[j]).startsWith(input))
          {
            if (!entry.endsWith("\036")) {
              entry = new StringBuffer().append(entry).append("\036").toString();
            }
            this.matches.addElement(entry);
            result.count += 1;
          }
        }
        if (input.indexOf('.') != -1)
        {
          // For "news.co", hostPrefix is "news." and extPrefix is "co", which yields "news.com"
          // from the default ending.
          hostPrefix = input.substring(0, input.lastIndexOf('.') + 1);
          extPrefix = input.substring(input.lastIndexOf('.') + 1);
        }
        if ((hostPrefix.endsWith(".")) && (hostPrefix.indexOf(' ') == -1)) {
          for (int j = 0; j < this.extensions.length; j += 1) {
            if (this.extensions[j].startsWith(extPrefix))
            {
              String candidate = new StringBuffer().append(hostPrefix).append(this.extensions[j]).toString();
              // count grows for every matching ending, even when the candidate is already listed,
              // so it can exceed the number of items actually added.
              result.count += 1;
              if ((!this.matches.contains(candidate)) && (!this.matches.contains(new StringBuffer().append(candidate).append("\036").toString()))) {
                this.matches.addElement(candidate);
              }
            }
          }
        }
      }
      for (int j = 0; j < this.entries.length; j += 1)
      {
        String entry = this.entries[j];
        if (((input == null) || (this.globMode ? StringUtil.globMatch(input, entry, false) : entry.toLowerCase().startsWith(input)) || (input.equals(""))) && (!this.matches.contains(entry)) && (!this.matches.contains(new StringBuffer().append(entry).append("\036").toString()))) {
          this.matches.addElement(entry);
        }
      }
      // Example: with matches [a\036, b.com, x, y\036] and count 2, y\036 is taken out at index 3,
      // passes the unmarked x and b.com, and stops behind the marked a\036. It lands at index 1,
      // so a marked entry can move into the first count + 1 items.
      for (int j = result.count + 1; j < this.matches.size(); j += 1)
      {
        String moved = (String)this.matches.elementAt(j);
        this.matches.removeElementAt(j);
        int m = j - 1;
        while (m >= 0)
        {
          String previous = (String)this.matches.elementAt(m);
          if ((previous.charAt(previous.length() - 1) != '\036') && (moved.charAt(moved.length() - 1) == '\036'))
          {
            m--;
            continue;
          }
          break;
        }
        this.matches.insertElementAt(moved, m + 1);
      }
      result.matches = this.matches;
    }
    return result;
  }
}
