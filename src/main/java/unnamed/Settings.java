/*
 * Keeps a persistent whitelist of URL patterns with expiry times and answers whether a URL matches
 * one. Patterns arrive in an XML body whose filter tags add, remove or clear entries or switch the
 * whitelist off. isWhitelisted prunes expired entries while scanning and matches with * wildcards,
 * against the host alone when a pattern starts with //. The store is a static field set by the
 * constructor; until getInstance has built the instance, isWhitelisted returns false.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

public final class Settings implements Theme
{
    private static HistoryStore store;

    /**
     * parseXml reads these by position, action then value then max_age, indexing attrIndices and
     * attrValues to match.
     */
    private static final String[] attributeNames = new String[]
    {
        "action",
        "value",
        "max_age",
    };
    public static Settings instance;
    /**
     * Cleared by a disable filter; nothing in this class sets it back.
     */
    public boolean enabled;

    public Settings()
    {
        store = getStore();
        enabled = true;
    }

    /**
     * Built once under the class lock; later calls return the same object.
     */
    public static final Settings getInstance()
    {
        if (instance == null)
        {
            synchronized (Settings.class)
            {
                if (instance == null)
                {
                    instance = new Settings();
                }
            }
        }
        return instance;
    }

    public static final boolean isWhitelisted(String url)
    {
        int index = 0;
        boolean success = false;
        if (url == null || url.trim().length() < 1)
        {
            return false;
        }
        try
        {
            url = url.toLowerCase();
            url = StringUtil.normalize(url);
            // An expired entry is removed and index is stepped back, so the entry that moves into
            // its slot is still checked. A match records a visit and ends the scan; any exception
            // gives false.
            for (; index < store.size(); ++index)
            {
                StoredEntry entry = store.getEntryObject(index);
                String pattern = entry.url;
                if (System.currentTimeMillis() >= entry.expiresAt)
                {
                    store.removeAt(index--);
                }
                else
                {
                    if (pattern.startsWith("//"))
                    {
                        String host = StringUtil.hostOf(url);
                        pattern = pattern.substring(2);
                        success = matchPattern(host, pattern, (char)42);
                    }
                    else
                    {
                        success = matchPattern(url, pattern, (char)42);
                    }
                    if (success)
                    {
                        store.recordVisit(index, true);
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return success;
    }

    private static boolean matchPattern(final String text, final String pattern, final char wildcard)
    {
        boolean success = false;
        // The pattern is cut at each wildcard. Without a leading wildcard, the text must start
        // with the first piece, and without a trailing one it must end with the last; then each
        // non-empty piece must occur, in order, after the previous match. Example: ab*cd against
        // abxxcd passes both end checks, finds ab at 0, then finds cd in xxcd.
        final String[] array = StringUtil.split(pattern, wildcard);
        String remaining = text;
        final boolean startsWithWildcard = pattern.charAt(0) == wildcard;
        final boolean endsWithWildcard = pattern.charAt(pattern.length() - 1) == wildcard;
        if (!startsWithWildcard && !text.startsWith(array[0]))
        {
            return success;
        }
        if (!endsWithWildcard && !text.endsWith(array[array.length - 1]))
        {
            return success;
        }
        for (int index = 0; index < array.length; ++index)
        {
            if (array[index].equals(""))
            {
                continue;
            }
            int findIndex;
            if ((findIndex = remaining.indexOf(array[index])) == -1)
            {
                return false;
            }
            if (index < array.length - 1)
            {
                remaining = remaining.substring(findIndex + array[index].length());
            }
            // Set only once a non-empty piece is found, so a pattern made only of wildcards
            // matches nothing.
            success = true;
        }
        return success;
    }

    private static HistoryStore getStore()
    {
        if (store == null)
        {
            store = new HistoryStore("whitelist", 30, 0);
        }
        return store;
    }

    private int findEntry(String url)
    {
        int result = 0;
        // -1 when the URL is not stored, which removeEntry relies on.
        return result = store.findIndex(url);
    }

    // max_age is in seconds; the store keeps the absolute time the filter expires (mended: the
    // age itself was stored as that time, so every filter had already expired).
    private int addEntry(String url, long maxAge)
    {
        int result = 0;
        return result = store.addTimed(url, System.currentTimeMillis() + maxAge * 1000L);
    }

    private int removeEntry(String url)
    {
        int index;
        if ((index = findEntry(url)) != -1)
        {
            store.removeAt(index);
        }
        return index;
    }

    public final void clear()
    {
        store.clear();
    }

    public final void parseXml(byte[] xmlData)
    {
        Vector tokens = new Vector();
        boolean inTag = false;
        int tagStart = 0;
        int tagLength = 0;
        // First pass: the bytes between each < and the next > become one UTF-8 token; text outside
        // tags is skipped.
        for (int pos = 0; pos < xmlData.length; ++pos)
        {
            if (xmlData[pos] == 60)
            {
                inTag = true;
                tagStart = pos + 1;
            }
            else if (xmlData[pos] == 62)
            {
                inTag = false;
                try
                {
                    String token = new String(xmlData, tagStart, tagLength, "UTF-8");
                    tokens.addElement(token);
                }
                catch (UnsupportedEncodingException e) {}
                tagLength = 0;
            }
            else if (inTag)
            {
                ++tagLength;
            }
        }
        // Second pass: only tokens that start with filter and lie between whitelist and /whitelist
        // tags are acted on.
        boolean inWhitelistBlock = false;
        Enumeration tokenEnum = tokens.elements();
        while (tokenEnum.hasMoreElements())
        {
            String token = ((String)tokenEnum.nextElement()).trim();
            if (token.toLowerCase().equals("whitelist"))
            {
                inWhitelistBlock = true;
                continue;
            }
            if (token.toLowerCase().equals("/whitelist"))
            {
                inWhitelistBlock = false;
                continue;
            }
            if (!inWhitelistBlock || !token.toLowerCase().startsWith("filter "))
            {
                continue;
            }
            int[] attrIndices = new int[] { -1, -1, -1 };
            String[] attrValues = new String[3];
            boolean breakOuter = false;
            for (int i = 0; i < attrIndices.length; ++i)
            {
                // Names are found as substrings of the lower-cased token, and each value is the
                // text between the next two double quotes after the name. A missing action drops
                // the filter, and so does a missing value for add or remove.
                attrIndices[i] = token.toLowerCase().indexOf(attributeNames[i]);
                if (attrIndices[i] == -1)
                {
                    if (i == 0)
                    {
                        breakOuter = true;
                        break;
                    }
                    if (i == 1 && ("add".equals(attrValues[0]) || "remove".equals(attrValues[0])))
                    {
                        breakOuter = true;
                        break;
                    }
                    continue;
                }
                int startQuote = 0;
                int endQuote = 0;
                startQuote = token.indexOf('"', attrIndices[i]);
                endQuote = token.indexOf('"', startQuote + 1);
                if (endQuote > startQuote)
                {
                    attrValues[i] = token.substring(startQuote + 1, endQuote);
                }
                // These actions need no further attributes
                if ((i == 0 && ("removeall".equals(attrValues[0]) || "report".equals(attrValues[0]) || "disable".equals(attrValues[0])))
                        || (i == 1 && "remove".equals(attrValues[0])))
                {
                    break;
                }
            }
            if (breakOuter)
            {
                continue;
            }
            if ("removeall".equals(attrValues[0]))
            {
                clear();
                continue;
            }
            if ("report".equals(attrValues[0]))
            {
                continue;
            }
            if ("disable".equals(attrValues[0]))
            {
                enabled = false;
                continue;
            }
            String filterValue = attrValues[1];
            // Runs of * shrink to one before the value is stored or removed, so a**b becomes a*b.
            if (attrValues[1].indexOf("**") != -1)
            {
                filterValue = collapseChar(attrValues[1], '*');
            }
            if ("add".equals(attrValues[0]))
            {
                // max_age defaults to 604800 seconds, seven days, and zero or less falls back to
                // it too. Example: max_age="60" makes the filter expire one minute after it is
                // added.
                int maxAge = 604800;
                if (attrIndices[2] != -1)
                {
                    maxAge = Integer.parseInt(attrValues[2]);
                    if (maxAge <= 0)
                    {
                        maxAge = 604800;
                    }
                }
                // Stored lower-cased, like the URLs that isWhitelisted lower-cases before
                // matching.
                addEntry(filterValue.toLowerCase(), maxAge);
                continue;
            }
            if ("remove".equals(attrValues[0]))
            {
                removeEntry(filterValue.toLowerCase());
                continue;
            }
        }
    }

    private String collapseChar(final String src, final char target)
    {
        // prev starts as a space, so the first target in a run is kept and each target right after
        // another is deleted. pos steps back after a deletion so the character moved into that
        // slot is examined; x***y becomes x*y.
        StringBuffer builder = new StringBuffer(src);
        char prev = ' ';
        for (int pos = 0; pos < builder.length(); ++pos)
        {
            char ch;
            if ((ch = builder.charAt(pos)) == target)
            {
                if (prev == target)
                {
                    builder.deleteCharAt(pos--);
                    continue;
                }
                else
                {
                    prev = ch;
                }
            }
            else
            {
                prev = ch;
            }
        }
        return builder.toString();
    }
}
