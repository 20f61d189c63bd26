/*
 * Decides whether a URL's host matches domain patterns read once from an XML whitelist file. The
 * first isWhitelisted() call runs init(). It takes the file location from an application property,
 * or else whitelist.xml in the private file-connection directory, and passes the bytes to
 * parseWhitelist(). That fills the static patterns vector from the quoted values of filter tags
 * found inside whitelist tags. The other public methods report the location, the escaped file text
 * and the parsed patterns.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Featured domains whitelist implementation
 */
public final class UrlWhitelist implements Constants {

    /**
     * Set once init() has run, whether or not a whitelist was found, so loading is never retried.
     */
    private static boolean initialized = false;
    /**
     * Stays false unless parseWhitelist() got non-empty bytes; while false, every URL is rejected.
     */
    private static boolean loaded      = false;
    private static boolean enabled     = true;
    private static String whitelistUri;
    private static Vector patterns;

    /**
     * Is given URL in whitelist?
     * @param url String
     * @return boolean
     */
    public static final boolean isWhitelisted(final String url) {

        // check for initialization, if this is
        // first invocation of isWhitelisted() then
        // try to parse whitelist
        if (!initialized) {
            init();
        }

        // was whitelist parsing successful?
        if (!loaded) {
            return false;
        }

        if (url == null || url.trim().length() < 1) {
            return false;
        }

        String domain;

        try {
            // The URL is lower-cased, and the stored patterns are too, so matching ignores case.
            domain = StringUtil.hostOf(url.toLowerCase());

            Enumeration enu = patterns.elements();
            String pattern;

            // leading or trailing dot marks a wildcard
            boolean wildStart;
            boolean wildEnd;

            while (enu.hasMoreElements()) {

                pattern = (String)enu.nextElement();

                wildStart = pattern.startsWith(".");
                wildEnd   = pattern.endsWith(".");

                if (wildStart && !wildEnd) {
                    // check endswith
                    if (domain.endsWith(pattern)) {
                        return true;
                    }

                } else if (!wildStart && wildEnd) {
                    // check startswith
                    if (domain.startsWith(pattern)) {
                        return true;
                    }

                } else {
                    // check contains for dots at both ends, otherwise the host itself or a subdomain of it
                    if (wildStart ? domain.indexOf(pattern) > -1
                            : domain.equals(pattern) || domain.endsWith("." + pattern)) {
                        return true;
                    }
                }
            }

            return false;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Init whitelist
     */
    private static synchronized void init() {

        // Rechecked under the lock because isWhitelisted() tests the flag without locking, so two
        // first calls can both get here.
        if (initialized) {
            return;
        }

        whitelistUri = ((MIDlet)nWeb.getInstance()).getAppProperty("Nokia-Featured-Whitelist-URI");

        if (whitelistUri == null) {

            String nWebDir = System.getProperty("fileconn.dir.private");

            // With no private directory there is no default file; the flag is still set, leaving
            // loaded false.
            if (nWebDir == null) {
                initialized = true;
                return;
            }

            whitelistUri = nWebDir + "whitelist.xml";
    }

        try {
            parseWhitelist(ByteUtils.readFileBytes(whitelistUri, false));
        } catch (SecurityException ex) {
            // no access
        } catch (IOException ioe) {
            // no installed whitelist (no errors)
        } catch (Exception ex) {
            // other error
        } finally {
            // Set in finally, so a missing or unreadable file still ends initialization.
            initialized = true;
    }
    }

    /**
     * Whitelist parser, collects the values of filter tags
     * @param thisIsABigArray byte[]
     */
    private static void parseWhitelist(byte[] thisIsABigArray) {

        if (thisIsABigArray == null || thisIsABigArray.length == 0) {
            initialized = true;
            return;
        }

        loaded = true;
        patterns = new Vector();

        Vector tags = new Vector();

        int lastOffset = 0;
        int length = 0;
        boolean tagMode = false;

        // Collects the text between each '<' and the next '>' as one tag. length counts only bytes
        // inside a tag, so text between tags is dropped. For example, <filter value="a.com"/>
        // yields filter value="a.com"/.
        for(int i = 0; i<thisIsABigArray.length; i++) {

             if (thisIsABigArray[i] == '<') {
                 tagMode = true;
                lastOffset = i + 1;

             } else if (thisIsABigArray[i] == '>') {

                 tagMode = false;

                try {
                    tags.addElement(new String(thisIsABigArray, lastOffset, length, "UTF-8"));
                 } catch (UnsupportedEncodingException e) { }
                length = 0;

             } else if (tagMode) {
            length++;
        }
        }

        boolean doParse = false;
        String pattern;
        String pCompare;

        Enumeration enu = tags.elements();

        while (enu.hasMoreElements()) {

            pattern = ((String) enu.nextElement()).trim();
            pCompare = pattern.toLowerCase();

            // Only tags between whitelist and /whitelist are used, compared trimmed and ignoring
            // case.
            if (pCompare.equals("whitelist")) {
                doParse = true;
                continue;

            } else if (pCompare.equals("/whitelist")) {
                doParse = false;
            continue;
        }

            if ((doParse == true) && pCompare.startsWith("filter ") && pCompare.indexOf("value") > 6) {

                int left = pattern.indexOf('\"');
                int right = pattern.indexOf('\"', left + 1);

                if (left > 10 && right > left) { // left is always after "filter "
                    // For filter value=".example.com", left is 13 and the stored pattern is
                    // ".example.com", taken from the lower-cased copy.
                    pattern = pCompare.substring(left + 1, right);
                    patterns.addElement(pattern);
    }
        }
        }
    }

    /**
     * Get final whitelist URI value
     * @return String
     */
    public static final String getWhitelistUri() {
        if (whitelistUri == null) {
            return " - ";
        }
        return whitelistUri;
    }

    /**
     * Return escaped XML String for Whitelist
     *
     * @return String
     */
    public static final String getEscapedXml() {

        String buf;

        try {
            byte[] thisIsABigArray = ByteUtils.readFileBytes(whitelistUri, false);

            StringBuffer sb = new StringBuffer();

            int lastOffset = 0;
            int length = 0;

            for(int i = 0; i<thisIsABigArray.length; i++) {

                 // Each bracket flushes the bytes since the previous one and appends its entity,
                 // so "<a>" becomes "&lt;a&gt;". Other characters pass through unchanged.
                 if (thisIsABigArray[i] == '<') {

                     sb.append(new String(thisIsABigArray, lastOffset, length, "UTF-8"));
                sb.append("&lt;"); // add escaped version

                     lastOffset = i + 1;

                     length = 0;

                 } else if (thisIsABigArray[i] == '>') {

                     sb.append(new String(thisIsABigArray, lastOffset, length, "UTF-8"));
                     sb.append("&gt;"); // add escaped version

                     lastOffset = i + 1;

                     length = 0;

                 } else {

                     length++;
            }
        }

            // flush any remains
            sb.append(new String(thisIsABigArray, lastOffset, length, "UTF-8"));

            // we're done
            buf = sb.toString();

        } catch (Throwable e) {
            // Runs independently of init(); any failure returns this prefix plus the exception
            // message.
            buf = "NOT FOUND e: " + e.getMessage();
    }

        return buf;
    }

    /**
     * Create string containing the patterns matched
     *
     * @return String patterns
     */
    public static final String getPatternList() {

        // Null until a non-empty whitelist has been parsed; otherwise each pattern is followed by
        // "; ".
        if (patterns == null) {
            return " - ";
    }

        StringBuffer sb = new StringBuffer();
        Enumeration elements = patterns.elements();

        while (elements.hasMoreElements()) {
            sb.append((String) elements.nextElement()).append("; ");
}

        return sb.toString();
}
}
