package unnamed;

import java.util.Hashtable;

/**
 * Character classes and the markup name table.
 *
 * classOf gives the bidirectional class of a code point (Unicode's Bidi_Class, in the order the
 * KIND_* constants list them), which ScreenLayout resolves into embedding levels.
 *
 * lookup gives the number of a name read from markup: MarkupReader.codeSeed says which names are
 * meant. TAG_NAMES (-1) looks a tag name up and gives its element kind (ConnectionNode.tagId); a
 * seed of 0 or above is the kind of the tag being read, and the name is one of its attributes,
 * giving the attribute key (AttributeBuffer key: the width of a number in bits 12-15, 0 for a
 * string); valueSeed(key) looks up the keyword values of that attribute. A name starting with '&'
 * is a character reference ("&amp;", "&#38;", "&#x26;"), whatever the seed, and gives the char.
 * Names are matched without regard to case. -1 means not found.
 */
public final class CharMap {

    public static final short KIND_START = 0;          // L: left to right
    public static final short KIND_END = 1;            // R: right to left
    public static final short KIND_DIGIT = 2;          // EN: European number
    public static final short KIND_SPACE = 3;          // ES: European number separator
    public static final short KIND_SYMBOL = 4;         // ET: European number terminator
    public static final short KIND_MINUS = 5;          // AN: Arabic number
    public static final short KIND_PLUS = 6;           // CS: common number separator
    public static final short KIND_OPEN_BRACKET = 7;   // B: paragraph separator
    public static final short KIND_CLOSE_BRACKET = 8;  // S: segment separator
    public static final short KIND_COMMA = 9;          // WS: white space
    public static final short KIND_PERIOD = 10;        // ON: other neutral
    public static final short KIND_LETTER = 11;        // LRE: left-to-right embedding
    public static final short KIND_NUMBER_SIGN = 12;   // LRO: left-to-right override
    public static final short KIND_RIGHT = 13;         // AL: Arabic letter
    public static final short KIND_SLASH = 14;         // RLE: right-to-left embedding
    public static final short KIND_COLON = 15;         // RLO: right-to-left override
    public static final short KIND_QUOTE = 16;         // PDF: pop directional format
    public static final short KIND_MARK = 17;          // NSM: non-spacing mark
    public static final short KIND_ESCAPE = 18;        // BN: boundary neutral

    /** The seed under which tag names are looked up. */
    public static final int TAG_NAMES = -1;

    /**
     * Runs of equal class over all code points, three chars a run: the high and low halves of the
     * first code point, then the class. Unassigned code points take the class of the run before.
     */
    private static final String RUNS = ""
        + "\u0000\u0000\u0012\u0000\u0009\u0008\u0000\n\u0007\u0000\u000b\u0008\u0000\u000c\u0009\u0000\r\u0007\u0000\u000e\u0012\u0000\u001c\u0007"
        + "\u0000\u001f\u0008\u0000\u0020\u0009\u0000\u0021\n\u0000\u0023\u0004\u0000\u0026\n\u0000\u002b\u0003\u0000\u002c\u0006\u0000\u002d\u0003"
        + "\u0000\u002e\u0006\u0000\u0030\u0002\u0000\u003a\u0006\u0000\u003b\n\u0000\u0041\u0000\u0000\u005b\n\u0000\u0061\u0000\u0000\u007b\n"
        + "\u0000\u007f\u0012\u0000\u0085\u0007\u0000\u0086\u0012\u0000\u00a0\u0006\u0000\u00a1\n\u0000\u00a2\u0004\u0000\u00a6\n\u0000\u00aa\u0000"
        + "\u0000\u00ab\n\u0000\u00ad\u0012\u0000\u00ae\n\u0000\u00b0\u0004\u0000\u00b2\u0002\u0000\u00b4\n\u0000\u00b5\u0000\u0000\u00b6\n"
        + "\u0000\u00b9\u0002\u0000\u00ba\u0000\u0000\u00bb\n\u0000\u00c0\u0000\u0000\u00d7\n\u0000\u00d8\u0000\u0000\u00f7\n\u0000\u00f8\u0000"
        + "\u0000\u02b9\n\u0000\u02bb\u0000\u0000\u02c2\n\u0000\u02d0\u0000\u0000\u02d2\n\u0000\u02e0\u0000\u0000\u02e5\n\u0000\u02ee\u0000"
        + "\u0000\u02ef\n\u0000\u0300\u0011\u0000\u0370\u0000\u0000\u0374\n\u0000\u0376\u0000\u0000\u037e\n\u0000\u037f\u0000\u0000\u0384\n"
        + "\u0000\u0386\u0000\u0000\u0387\n\u0000\u0388\u0000\u0000\u03f6\n\u0000\u03f7\u0000\u0000\u0483\u0011\u0000\u048a\u0000\u0000\u058a\n"
        + "\u0000\u058f\u0004\u0000\u0591\u0011\u0000\u05be\u0001\u0000\u05bf\u0011\u0000\u05c0\u0001\u0000\u05c1\u0011\u0000\u05c3\u0001\u0000\u05c4\u0011"
        + "\u0000\u05c6\u0001\u0000\u05c7\u0011\u0000\u05d0\u0001\u0000\u0600\u0005\u0000\u0606\n\u0000\u0608\r\u0000\u0609\u0004\u0000\u060b\r"
        + "\u0000\u060c\u0006\u0000\u060d\r\u0000\u060e\n\u0000\u0610\u0011\u0000\u061b\r\u0000\u064b\u0011\u0000\u0660\u0005\u0000\u066a\u0004"
        + "\u0000\u066b\u0005\u0000\u066d\r\u0000\u0670\u0011\u0000\u0671\r\u0000\u06d6\u0011\u0000\u06dd\u0005\u0000\u06de\n\u0000\u06df\u0011"
        + "\u0000\u06e5\r\u0000\u06e7\u0011\u0000\u06e9\n\u0000\u06ea\u0011\u0000\u06ee\r\u0000\u06f0\u0002\u0000\u06fa\r\u0000\u0711\u0011"
        + "\u0000\u0712\r\u0000\u0730\u0011\u0000\u074d\r\u0000\u07a6\u0011\u0000\u07b1\r\u0000\u07c0\u0001\u0000\u07eb\u0011\u0000\u07f4\u0001"
        + "\u0000\u07f6\n\u0000\u07fa\u0001\u0000\u07fd\u0011\u0000\u07fe\u0001\u0000\u0816\u0011\u0000\u081a\u0001\u0000\u081b\u0011\u0000\u0824\u0001"
        + "\u0000\u0825\u0011\u0000\u0828\u0001\u0000\u0829\u0011\u0000\u0830\u0001\u0000\u0859\u0011\u0000\u085e\u0001\u0000\u0860\r\u0000\u08d3\u0011"
        + "\u0000\u08e2\u0005\u0000\u08e3\u0011\u0000\u0903\u0000\u0000\u093a\u0011\u0000\u093b\u0000\u0000\u093c\u0011\u0000\u093d\u0000\u0000\u0941\u0011"
        + "\u0000\u0949\u0000\u0000\u094d\u0011\u0000\u094e\u0000\u0000\u0951\u0011\u0000\u0958\u0000\u0000\u0962\u0011\u0000\u0964\u0000\u0000\u0981\u0011"
        + "\u0000\u0982\u0000\u0000\u09bc\u0011\u0000\u09bd\u0000\u0000\u09c1\u0011\u0000\u09c7\u0000\u0000\u09cd\u0011\u0000\u09ce\u0000\u0000\u09e2\u0011"
        + "\u0000\u09e6\u0000\u0000\u09f2\u0004\u0000\u09f4\u0000\u0000\u09fb\u0004\u0000\u09fc\u0000\u0000\u09fe\u0011\u0000\u0a03\u0000\u0000\u0a3c\u0011"
        + "\u0000\u0a3e\u0000\u0000\u0a41\u0011\u0000\u0a59\u0000\u0000\u0a70\u0011\u0000\u0a72\u0000\u0000\u0a75\u0011\u0000\u0a76\u0000\u0000\u0a81\u0011"
        + "\u0000\u0a83\u0000\u0000\u0abc\u0011\u0000\u0abd\u0000\u0000\u0ac1\u0011\u0000\u0ac9\u0000\u0000\u0acd\u0011\u0000\u0ad0\u0000\u0000\u0ae2\u0011"
        + "\u0000\u0ae6\u0000\u0000\u0af1\u0004\u0000\u0af9\u0000\u0000\u0afa\u0011\u0000\u0b02\u0000\u0000\u0b3c\u0011\u0000\u0b3d\u0000\u0000\u0b3f\u0011"
        + "\u0000\u0b40\u0000\u0000\u0b41\u0011\u0000\u0b47\u0000\u0000\u0b4d\u0011\u0000\u0b57\u0000\u0000\u0b62\u0011\u0000\u0b66\u0000\u0000\u0b82\u0011"
        + "\u0000\u0b83\u0000\u0000\u0bc0\u0011\u0000\u0bc1\u0000\u0000\u0bcd\u0011\u0000\u0bd0\u0000\u0000\u0bf3\n\u0000\u0bf9\u0004\u0000\u0bfa\n"
        + "\u0000\u0c00\u0011\u0000\u0c01\u0000\u0000\u0c04\u0011\u0000\u0c05\u0000\u0000\u0c3e\u0011\u0000\u0c41\u0000\u0000\u0c46\u0011\u0000\u0c58\u0000"
        + "\u0000\u0c62\u0011\u0000\u0c66\u0000\u0000\u0c78\n\u0000\u0c7f\u0000\u0000\u0c81\u0011\u0000\u0c82\u0000\u0000\u0cbc\u0011\u0000\u0cbd\u0000"
        + "\u0000\u0ccc\u0011\u0000\u0cd5\u0000\u0000\u0ce2\u0011\u0000\u0ce6\u0000\u0000\u0d00\u0011\u0000\u0d02\u0000\u0000\u0d3b\u0011\u0000\u0d3d\u0000"
        + "\u0000\u0d41\u0011\u0000\u0d46\u0000\u0000\u0d4d\u0011\u0000\u0d4e\u0000\u0000\u0d62\u0011\u0000\u0d66\u0000\u0000\u0d81\u0011\u0000\u0d82\u0000"
        + "\u0000\u0dca\u0011\u0000\u0dcf\u0000\u0000\u0dd2\u0011\u0000\u0dd8\u0000\u0000\u0e31\u0011\u0000\u0e32\u0000\u0000\u0e34\u0011\u0000\u0e3f\u0004"
        + "\u0000\u0e40\u0000\u0000\u0e47\u0011\u0000\u0e4f\u0000\u0000\u0eb1\u0011\u0000\u0eb2\u0000\u0000\u0eb4\u0011\u0000\u0ebd\u0000\u0000\u0ec8\u0011"
        + "\u0000\u0ed0\u0000\u0000\u0f18\u0011\u0000\u0f1a\u0000\u0000\u0f35\u0011\u0000\u0f36\u0000\u0000\u0f37\u0011\u0000\u0f38\u0000\u0000\u0f39\u0011"
        + "\u0000\u0f3a\n\u0000\u0f3e\u0000\u0000\u0f71\u0011\u0000\u0f7f\u0000\u0000\u0f80\u0011\u0000\u0f85\u0000\u0000\u0f86\u0011\u0000\u0f88\u0000"
        + "\u0000\u0f8d\u0011\u0000\u0fbe\u0000\u0000\u0fc6\u0011\u0000\u0fc7\u0000\u0000\u102d\u0011\u0000\u1031\u0000\u0000\u1032\u0011\u0000\u1038\u0000"
        + "\u0000\u1039\u0011\u0000\u103b\u0000\u0000\u103d\u0011\u0000\u103f\u0000\u0000\u1058\u0011\u0000\u105a\u0000\u0000\u105e\u0011\u0000\u1061\u0000"
        + "\u0000\u1071\u0011\u0000\u1075\u0000\u0000\u1082\u0011\u0000\u1083\u0000\u0000\u1085\u0011\u0000\u1087\u0000\u0000\u108d\u0011\u0000\u108e\u0000"
        + "\u0000\u109d\u0011\u0000\u109e\u0000\u0000\u135d\u0011\u0000\u1360\u0000\u0000\u1390\n\u0000\u13a0\u0000\u0000\u1400\n\u0000\u1401\u0000"
        + "\u0000\u1680\u0009\u0000\u1681\u0000\u0000\u169b\n\u0000\u16a0\u0000\u0000\u1712\u0011\u0000\u1720\u0000\u0000\u1732\u0011\u0000\u1735\u0000"
        + "\u0000\u1752\u0011\u0000\u1760\u0000\u0000\u1772\u0011\u0000\u1780\u0000\u0000\u17b4\u0011\u0000\u17b6\u0000\u0000\u17b7\u0011\u0000\u17be\u0000"
        + "\u0000\u17c6\u0011\u0000\u17c7\u0000\u0000\u17c9\u0011\u0000\u17d4\u0000\u0000\u17db\u0004\u0000\u17dc\u0000\u0000\u17dd\u0011\u0000\u17e0\u0000"
        + "\u0000\u17f0\n\u0000\u180b\u0011\u0000\u180e\u0012\u0000\u1810\u0000\u0000\u1885\u0011\u0000\u1887\u0000\u0000\u18a9\u0011\u0000\u18aa\u0000"
        + "\u0000\u1920\u0011\u0000\u1923\u0000\u0000\u1927\u0011\u0000\u1929\u0000\u0000\u1932\u0011\u0000\u1933\u0000\u0000\u1939\u0011\u0000\u1940\n"
        + "\u0000\u1946\u0000\u0000\u19de\n\u0000\u1a00\u0000\u0000\u1a17\u0011\u0000\u1a19\u0000\u0000\u1a1b\u0011\u0000\u1a1e\u0000\u0000\u1a56\u0011"
        + "\u0000\u1a57\u0000\u0000\u1a58\u0011\u0000\u1a61\u0000\u0000\u1a62\u0011\u0000\u1a63\u0000\u0000\u1a65\u0011\u0000\u1a6d\u0000\u0000\u1a73\u0011"
        + "\u0000\u1a80\u0000\u0000\u1ab0\u0011\u0000\u1b04\u0000\u0000\u1b34\u0011\u0000\u1b35\u0000\u0000\u1b36\u0011\u0000\u1b3b\u0000\u0000\u1b3c\u0011"
        + "\u0000\u1b3d\u0000\u0000\u1b42\u0011\u0000\u1b43\u0000\u0000\u1b6b\u0011\u0000\u1b74\u0000\u0000\u1b80\u0011\u0000\u1b82\u0000\u0000\u1ba2\u0011"
        + "\u0000\u1ba6\u0000\u0000\u1ba8\u0011\u0000\u1baa\u0000\u0000\u1bab\u0011\u0000\u1bae\u0000\u0000\u1be6\u0011\u0000\u1be7\u0000\u0000\u1be8\u0011"
        + "\u0000\u1bea\u0000\u0000\u1bed\u0011\u0000\u1bee\u0000\u0000\u1bef\u0011\u0000\u1bf2\u0000\u0000\u1c2c\u0011\u0000\u1c34\u0000\u0000\u1c36\u0011"
        + "\u0000\u1c3b\u0000\u0000\u1cd0\u0011\u0000\u1cd3\u0000\u0000\u1cd4\u0011\u0000\u1ce1\u0000\u0000\u1ce2\u0011\u0000\u1ce9\u0000\u0000\u1ced\u0011"
        + "\u0000\u1cee\u0000\u0000\u1cf4\u0011\u0000\u1cf5\u0000\u0000\u1cf8\u0011\u0000\u1cfa\u0000\u0000\u1dc0\u0011\u0000\u1e00\u0000\u0000\u1fbd\n"
        + "\u0000\u1fbe\u0000\u0000\u1fbf\n\u0000\u1fc2\u0000\u0000\u1fcd\n\u0000\u1fd0\u0000\u0000\u1fdd\n\u0000\u1fe0\u0000\u0000\u1fed\n"
        + "\u0000\u1ff2\u0000\u0000\u1ffd\n\u0000\u2000\u0009\u0000\u200b\u0012\u0000\u200e\u0000\u0000\u200f\u0001\u0000\u2010\n\u0000\u2028\u0009"
        + "\u0000\u2029\u0007\u0000\u202a\u000b\u0000\u202b\u000e\u0000\u202c\u0010\u0000\u202d\u000c\u0000\u202e\u000f\u0000\u202f\u0006\u0000\u2030\u0004"
        + "\u0000\u2035\n\u0000\u2044\u0006\u0000\u2045\n\u0000\u205f\u0009\u0000\u2060\u0012\u0000\u2066\n\u0000\u206a\u0012\u0000\u2070\u0002"
        + "\u0000\u2071\u0000\u0000\u2074\u0002\u0000\u207a\u0003\u0000\u207c\n\u0000\u207f\u0000\u0000\u2080\u0002\u0000\u208a\u0003\u0000\u208c\n"
        + "\u0000\u2090\u0000\u0000\u20a0\u0004\u0000\u20d0\u0011\u0000\u2100\n\u0000\u2102\u0000\u0000\u2103\n\u0000\u2107\u0000\u0000\u2108\n"
        + "\u0000\u210a\u0000\u0000\u2114\n\u0000\u2115\u0000\u0000\u2116\n\u0000\u2119\u0000\u0000\u211e\n\u0000\u2124\u0000\u0000\u2125\n"
        + "\u0000\u2126\u0000\u0000\u2127\n\u0000\u2128\u0000\u0000\u2129\n\u0000\u212a\u0000\u0000\u212e\u0004\u0000\u212f\u0000\u0000\u213a\n"
        + "\u0000\u213c\u0000\u0000\u2140\n\u0000\u2145\u0000\u0000\u214a\n\u0000\u214e\u0000\u0000\u2150\n\u0000\u2160\u0000\u0000\u2189\n"
        + "\u0000\u2212\u0003\u0000\u2213\u0004\u0000\u2214\n\u0000\u2336\u0000\u0000\u237b\n\u0000\u2395\u0000\u0000\u2396\n\u0000\u2488\u0002"
        + "\u0000\u249c\u0000\u0000\u24ea\n\u0000\u26ac\u0000\u0000\u26ad\n\u0000\u2800\u0000\u0000\u2900\n\u0000\u2c00\u0000\u0000\u2ce5\n"
        + "\u0000\u2ceb\u0000\u0000\u2cef\u0011\u0000\u2cf2\u0000\u0000\u2cf9\n\u0000\u2d00\u0000\u0000\u2d7f\u0011\u0000\u2d80\u0000\u0000\u2de0\u0011"
        + "\u0000\u2e00\n\u0000\u3000\u0009\u0000\u3001\n\u0000\u3005\u0000\u0000\u3008\n\u0000\u3021\u0000\u0000\u302a\u0011\u0000\u302e\u0000"
        + "\u0000\u3030\n\u0000\u3031\u0000\u0000\u3036\n\u0000\u3038\u0000\u0000\u303d\n\u0000\u3041\u0000\u0000\u3099\u0011\u0000\u309b\n"
        + "\u0000\u309d\u0000\u0000\u30a0\n\u0000\u30a1\u0000\u0000\u30fb\n\u0000\u30fc\u0000\u0000\u31c0\n\u0000\u31f0\u0000\u0000\u321d\n"
        + "\u0000\u3220\u0000\u0000\u3250\n\u0000\u3260\u0000\u0000\u327c\n\u0000\u327f\u0000\u0000\u32b1\n\u0000\u32c0\u0000\u0000\u32cc\n"
        + "\u0000\u32d0\u0000\u0000\u3377\n\u0000\u337b\u0000\u0000\u33de\n\u0000\u33e0\u0000\u0000\u33ff\n\u0000\u3400\u0000\u0000\u4dc0\n"
        + "\u0000\u4e00\u0000\u0000\ua490\n\u0000\ua4d0\u0000\u0000\ua60d\n\u0000\ua610\u0000\u0000\ua66f\u0011\u0000\ua673\n\u0000\ua674\u0011"
        + "\u0000\ua67e\n\u0000\ua680\u0000\u0000\ua69e\u0011\u0000\ua6a0\u0000\u0000\ua6f0\u0011\u0000\ua6f2\u0000\u0000\ua700\n\u0000\ua722\u0000"
        + "\u0000\ua788\n\u0000\ua789\u0000\u0000\ua802\u0011\u0000\ua803\u0000\u0000\ua806\u0011\u0000\ua807\u0000\u0000\ua80b\u0011\u0000\ua80c\u0000"
        + "\u0000\ua825\u0011\u0000\ua827\u0000\u0000\ua828\n\u0000\ua82c\u0011\u0000\ua830\u0000\u0000\ua838\u0004\u0000\ua840\u0000\u0000\ua874\n"
        + "\u0000\ua880\u0000\u0000\ua8c4\u0011\u0000\ua8ce\u0000\u0000\ua8e0\u0011\u0000\ua8f2\u0000\u0000\ua8ff\u0011\u0000\ua900\u0000\u0000\ua926\u0011"
        + "\u0000\ua92e\u0000\u0000\ua947\u0011\u0000\ua952\u0000\u0000\ua980\u0011\u0000\ua983\u0000\u0000\ua9b3\u0011\u0000\ua9b4\u0000\u0000\ua9b6\u0011"
        + "\u0000\ua9ba\u0000\u0000\ua9bc\u0011\u0000\ua9be\u0000\u0000\ua9e5\u0011\u0000\ua9e6\u0000\u0000\uaa29\u0011\u0000\uaa2f\u0000\u0000\uaa31\u0011"
        + "\u0000\uaa33\u0000\u0000\uaa35\u0011\u0000\uaa40\u0000\u0000\uaa43\u0011\u0000\uaa44\u0000\u0000\uaa4c\u0011\u0000\uaa4d\u0000\u0000\uaa7c\u0011"
        + "\u0000\uaa7d\u0000\u0000\uaab0\u0011\u0000\uaab1\u0000\u0000\uaab2\u0011\u0000\uaab5\u0000\u0000\uaab7\u0011\u0000\uaab9\u0000\u0000\uaabe\u0011"
        + "\u0000\uaac0\u0000\u0000\uaac1\u0011\u0000\uaac2\u0000\u0000\uaaec\u0011\u0000\uaaee\u0000\u0000\uaaf6\u0011\u0000\uab01\u0000\u0000\uab6a\n"
        + "\u0000\uab70\u0000\u0000\uabe5\u0011\u0000\uabe6\u0000\u0000\uabe8\u0011\u0000\uabe9\u0000\u0000\uabed\u0011\u0000\uabf0\u0000\u0000\ufb1d\u0001"
        + "\u0000\ufb1e\u0011\u0000\ufb1f\u0001\u0000\ufb29\u0003\u0000\ufb2a\u0001\u0000\ufb50\r\u0000\ufd3e\n\u0000\ufd50\r\u0000\ufdfd\n"
        + "\u0000\ufe00\u0011\u0000\ufe10\n\u0000\ufe20\u0011\u0000\ufe30\n\u0000\ufe50\u0006\u0000\ufe51\n\u0000\ufe52\u0006\u0000\ufe54\n"
        + "\u0000\ufe55\u0006\u0000\ufe56\n\u0000\ufe5f\u0004\u0000\ufe60\n\u0000\ufe62\u0003\u0000\ufe64\n\u0000\ufe69\u0004\u0000\ufe6b\n"
        + "\u0000\ufe70\r\u0000\ufeff\u0012\u0000\uff01\n\u0000\uff03\u0004\u0000\uff06\n\u0000\uff0b\u0003\u0000\uff0c\u0006\u0000\uff0d\u0003"
        + "\u0000\uff0e\u0006\u0000\uff10\u0002\u0000\uff1a\u0006\u0000\uff1b\n\u0000\uff21\u0000\u0000\uff3b\n\u0000\uff41\u0000\u0000\uff5b\n"
        + "\u0000\uff66\u0000\u0000\uffe0\u0004\u0000\uffe2\n\u0000\uffe5\u0004\u0000\uffe8\n\u0001\u0000\u0000\u0001\u0101\n\u0001\u0102\u0000"
        + "\u0001\u0140\n\u0001\u018d\u0000\u0001\u0190\n\u0001\u01d0\u0000\u0001\u01fd\u0011\u0001\u0280\u0000\u0001\u02e0\u0011\u0001\u02e1\u0002"
        + "\u0001\u0300\u0000\u0001\u0376\u0011\u0001\u0380\u0000\u0001\u0800\u0001\u0001\u091f\n\u0001\u0920\u0001\u0001\u0a01\u0011\u0001\u0a10\u0001"
        + "\u0001\u0a38\u0011\u0001\u0a40\u0001\u0001\u0ae5\u0011\u0001\u0aeb\u0001\u0001\u0b39\n\u0001\u0b40\u0001\u0001\u0d00\r\u0001\u0d24\u0011"
        + "\u0001\u0d30\u0005\u0001\u0e80\u0001\u0001\u0eab\u0011\u0001\u0ead\u0001\u0001\u0f30\r\u0001\u0f46\u0011\u0001\u0f51\r\u0001\u0fb0\u0001"
        + "\u0001\u1000\u0000\u0001\u1001\u0011\u0001\u1002\u0000\u0001\u1038\u0011\u0001\u1047\u0000\u0001\u1052\n\u0001\u1066\u0000\u0001\u107f\u0011"
        + "\u0001\u1082\u0000\u0001\u10b3\u0011\u0001\u10b7\u0000\u0001\u10b9\u0011\u0001\u10bb\u0000\u0001\u1100\u0011\u0001\u1103\u0000\u0001\u1127\u0011"
        + "\u0001\u112c\u0000\u0001\u112d\u0011\u0001\u1136\u0000\u0001\u1173\u0011\u0001\u1174\u0000\u0001\u1180\u0011\u0001\u1182\u0000\u0001\u11b6\u0011"
        + "\u0001\u11bf\u0000\u0001\u11c9\u0011\u0001\u11cd\u0000\u0001\u11cf\u0011\u0001\u11d0\u0000\u0001\u122f\u0011\u0001\u1232\u0000\u0001\u1234\u0011"
        + "\u0001\u1235\u0000\u0001\u1236\u0011\u0001\u1238\u0000\u0001\u123e\u0011\u0001\u1280\u0000\u0001\u12df\u0011\u0001\u12e0\u0000\u0001\u12e3\u0011"
        + "\u0001\u12f0\u0000\u0001\u1300\u0011\u0001\u1302\u0000\u0001\u133b\u0011\u0001\u133d\u0000\u0001\u1340\u0011\u0001\u1341\u0000\u0001\u1366\u0011"
        + "\u0001\u1400\u0000\u0001\u1438\u0011\u0001\u1440\u0000\u0001\u1442\u0011\u0001\u1445\u0000\u0001\u1446\u0011\u0001\u1447\u0000\u0001\u145e\u0011"
        + "\u0001\u145f\u0000\u0001\u14b3\u0011\u0001\u14b9\u0000\u0001\u14ba\u0011\u0001\u14bb\u0000\u0001\u14bf\u0011\u0001\u14c1\u0000\u0001\u14c2\u0011"
        + "\u0001\u14c4\u0000\u0001\u15b2\u0011\u0001\u15b8\u0000\u0001\u15bc\u0011\u0001\u15be\u0000\u0001\u15bf\u0011\u0001\u15c1\u0000\u0001\u15dc\u0011"
        + "\u0001\u1600\u0000\u0001\u1633\u0011\u0001\u163b\u0000\u0001\u163d\u0011\u0001\u163e\u0000\u0001\u163f\u0011\u0001\u1641\u0000\u0001\u1660\n"
        + "\u0001\u1680\u0000\u0001\u16ab\u0011\u0001\u16ac\u0000\u0001\u16ad\u0011\u0001\u16ae\u0000\u0001\u16b0\u0011\u0001\u16b6\u0000\u0001\u16b7\u0011"
        + "\u0001\u16b8\u0000\u0001\u171d\u0011\u0001\u1720\u0000\u0001\u1722\u0011\u0001\u1726\u0000\u0001\u1727\u0011\u0001\u1730\u0000\u0001\u182f\u0011"
        + "\u0001\u1838\u0000\u0001\u1839\u0011\u0001\u183b\u0000\u0001\u193b\u0011\u0001\u193d\u0000\u0001\u193e\u0011\u0001\u193f\u0000\u0001\u1943\u0011"
        + "\u0001\u1944\u0000\u0001\u19d4\u0011\u0001\u19dc\u0000\u0001\u19e0\u0011\u0001\u19e1\u0000\u0001\u1a01\u0011\u0001\u1a07\u0000\u0001\u1a09\u0011"
        + "\u0001\u1a0b\u0000\u0001\u1a33\u0011\u0001\u1a39\u0000\u0001\u1a3b\u0011\u0001\u1a3f\u0000\u0001\u1a47\u0011\u0001\u1a50\u0000\u0001\u1a51\u0011"
        + "\u0001\u1a57\u0000\u0001\u1a59\u0011\u0001\u1a5c\u0000\u0001\u1a8a\u0011\u0001\u1a97\u0000\u0001\u1a98\u0011\u0001\u1a9a\u0000\u0001\u1c30\u0011"
        + "\u0001\u1c3e\u0000\u0001\u1c92\u0011\u0001\u1ca9\u0000\u0001\u1caa\u0011\u0001\u1cb1\u0000\u0001\u1cb2\u0011\u0001\u1cb4\u0000\u0001\u1cb5\u0011"
        + "\u0001\u1d00\u0000\u0001\u1d31\u0011\u0001\u1d46\u0000\u0001\u1d47\u0011\u0001\u1d50\u0000\u0001\u1d90\u0011\u0001\u1d93\u0000\u0001\u1d95\u0011"
        + "\u0001\u1d96\u0000\u0001\u1d97\u0011\u0001\u1d98\u0000\u0001\u1ef3\u0011\u0001\u1ef5\u0000\u0001\u1fd5\n\u0001\u1fdd\u0004\u0001\u1fe1\n"
        + "\u0001\u1fff\u0000\u0001\u6af0\u0011\u0001\u6af5\u0000\u0001\u6b30\u0011\u0001\u6b37\u0000\u0001\u6f4f\u0011\u0001\u6f50\u0000\u0001\u6f8f\u0011"
        + "\u0001\u6f93\u0000\u0001\u6fe2\n\u0001\u6fe3\u0000\u0001\u6fe4\u0011\u0001\u6ff0\u0000\u0001\ubc9d\u0011\u0001\ubc9f\u0000\u0001\ubca0\u0012"
        + "\u0001\ud000\u0000\u0001\ud167\u0011\u0001\ud16a\u0000\u0001\ud173\u0012\u0001\ud17b\u0011\u0001\ud183\u0000\u0001\ud185\u0011\u0001\ud18c\u0000"
        + "\u0001\ud1aa\u0011\u0001\ud1ae\u0000\u0001\ud200\n\u0001\ud242\u0011\u0001\ud245\n\u0001\ud2e0\u0000\u0001\ud300\n\u0001\ud360\u0000"
        + "\u0001\ud6db\n\u0001\ud6dc\u0000\u0001\ud715\n\u0001\ud716\u0000\u0001\ud74f\n\u0001\ud750\u0000\u0001\ud789\n\u0001\ud78a\u0000"
        + "\u0001\ud7c3\n\u0001\ud7c4\u0000\u0001\ud7ce\u0002\u0001\ud800\u0000\u0001\uda00\u0011\u0001\uda37\u0000\u0001\uda3b\u0011\u0001\uda6d\u0000"
        + "\u0001\uda75\u0011\u0001\uda76\u0000\u0001\uda84\u0011\u0001\uda85\u0000\u0001\uda9b\u0011\u0001\ue100\u0000\u0001\ue130\u0011\u0001\ue137\u0000"
        + "\u0001\ue2ec\u0011\u0001\ue2f0\u0000\u0001\ue2ff\u0004\u0001\ue800\u0001\u0001\ue8d0\u0011\u0001\ue900\u0001\u0001\ue944\u0011\u0001\ue94b\u0001"
        + "\u0001\uec71\r\u0001\ueef0\n\u0001\uf100\u0002\u0001\uf10b\n\u0001\uf110\u0000\u0001\uf12f\n\u0001\uf130\u0000\u0001\uf16a\n"
        + "\u0001\uf170\u0000\u0001\uf1ad\n\u0001\uf1e6\u0000\u0001\uf260\n\u0001\ufbf0\u0002\u0002\u0000\u0000\u000e\u0001\u0012\u000e\u0100\u0011"
        + "\u000f\u0000\u0000";

    private static CharMap instance;

    private final Hashtable tags = new Hashtable();
    private final Hashtable attributes = new Hashtable();
    /** "kind:name" for attributes that mean another key on one kind of element. */
    private final Hashtable tagAttributes = new Hashtable();
    /** attribute key (Integer) to its table of keyword values. */
    private final Hashtable values = new Hashtable();
    private final Hashtable entities = new Hashtable();

    public static final synchronized CharMap getInstance() {
        if (instance == null) {
            instance = new CharMap();
        }
        return instance;
    }

    /**
     * The bidirectional class of code point cp, found by a binary search of the runs.
     */
    public static final int classOf(int cp) {
        int low = 0;
        int high = RUNS.length() / 3 - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            int start = RUNS.charAt(mid * 3) << 16 | RUNS.charAt(mid * 3 + 1);
            if (start <= cp) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return RUNS.charAt(low * 3 + 2);
    }

    /** The seed under which the keyword values of attribute key are looked up. */
    public static final int valueSeed(int key) {
        return -2 - (key & 0xffff);
    }

    private CharMap() {
        for (int i = 0; i < TAG_TABLE.length; i++) {
            tags.put(TAG_TABLE[i], new Integer(TAG_TABLE_KINDS[i]));
        }
        for (int i = 0; i < ATTRIBUTE_TABLE.length; i++) {
            String name = ATTRIBUTE_TABLE[i];
            // "kind:name" is an attribute of one kind of element only
            (name.indexOf(':') > 0 ? tagAttributes : attributes).put(name, new Integer(ATTRIBUTE_TABLE_KEYS[i]));
        }
        for (int i = 0; i < VALUE_TABLE.length; i++) {
            // "key:value"
            int colon = VALUE_TABLE[i].indexOf(':');
            Integer key = new Integer(Integer.parseInt(VALUE_TABLE[i].substring(0, colon)));
            Hashtable table = (Hashtable) values.get(key);
            if (table == null) {
                values.put(key, table = new Hashtable());
            }
            table.put(VALUE_TABLE[i].substring(colon + 1), new Integer(VALUE_TABLE_CODES[i]));
        }
        for (int i = 0; i < ENTITY_NAMES.length; i++) {
            entities.put(ENTITY_NAMES[i], new Integer(ENTITY_CHARS.charAt(i)));
        }
    }

    // ---- the names markup may use: the tables below ----

    /** Kinds the rest of the code tests by number. */
    public static final int LINK = 3137;
    public static final int DIV = 10621;
    public static final int MAP = 10688;
    public static final int BODY = 10982;
    public static final int AREA = 11163;
    public static final int FORM = 11440;
    public static final int IMAGE = 11551;
    public static final int CELL = 11635;
    public static final int INPUT = 11667;
    public static final int SELECT = 11729;
    public static final int TEXTAREA = 11844;
    public static final int NUMBERED_LIST = 12022;
    public static final int OPTION = 12554;
    public static final int LIST = 12670;
    public static final int PROGRESS = 12887;
    public static final int BUTTON = 12981;
    public static final int ROW = 13258;
    /** An element showing the text of the focused field's option 8205 (HtmlPage.measureChars). */
    public static final int ITEM_LABEL = 268435455;

    /** Kinds that only the parser tells apart. */
    public static final int PARAGRAPH = 101;
    public static final int SPAN = 102;
    public static final int HEADING = 103;
    public static final int LIST_ITEM = 109;
    public static final int BREAK = 110;
    public static final int RULE = 111;
    public static final int TABLE = 112;
    public static final int BOLD = 113;
    public static final int ITALIC = 114;
    public static final int UNDERLINE = 115;
    public static final int SMALL = 116;
    public static final int BIG = 117;
    public static final int FONT = 118;
    public static final int CENTER = 119;
    public static final int PRE = 120;
    public static final int CODE = 121;
    public static final int LABEL = 122;
    public static final int QUOTE_BLOCK = 123;
    public static final int DEFINITIONS = 124;
    public static final int TERM = 125;
    public static final int DEFINITION = 126;
    public static final int SECTION = 127;
    public static final int SUB = 128;
    public static final int SUP = 129;
    public static final int STRIKE = 130;
    public static final int CAPTION = 131;
    public static final int SCRIPT = 133;
    /** Tags that make no element: their content (or nothing) goes to the enclosing element. */
    public static final int HTML = 140;
    public static final int HEAD = 141;
    public static final int TITLE = 142;
    public static final int STYLE = 143;
    public static final int META = 144;
    public static final int LINK_TAG = 145;
    public static final int TABLE_SECTION = 147;
    public static final int COLUMNS = 148;
    public static final int NOSCRIPT = 149;

    private static final String[] TAG_TABLE = {
        "a", "div", "map", "body", "area", "form", "img", "td", "th", "input", "select",
        "textarea", "ol", "option", "ul", "progress", "button", "tr", "itemlabel",
        "p", "span", "abbr", "acronym", "q", "h1", "h2", "h3", "h4", "h5", "h6", "li", "br", "hr",
        "table", "b", "strong", "i", "em", "cite", "var", "dfn", "u", "ins", "small", "big", "font",
        "center", "pre", "code", "tt", "kbd", "samp", "label", "blockquote", "dl", "dt", "dd",
        "header", "footer", "nav", "section", "article", "main", "aside", "address", "fieldset",
        "legend", "figure", "figcaption", "details", "summary", "sub", "sup", "s", "strike", "del",
        "caption", "script", "html", "head", "title", "style", "meta", "link", "thead", "tbody",
        "tfoot", "colgroup", "col", "noscript"
    };

    private static final int[] TAG_TABLE_KINDS = {
        LINK, DIV, MAP, BODY, AREA, FORM, IMAGE, CELL, CELL, INPUT, SELECT,
        TEXTAREA, NUMBERED_LIST, OPTION, LIST, PROGRESS, BUTTON, ROW, ITEM_LABEL,
        PARAGRAPH, SPAN, SPAN, SPAN, SPAN, HEADING, HEADING + 1, HEADING + 2, HEADING + 3, HEADING + 4,
        HEADING + 5, LIST_ITEM, BREAK, RULE,
        TABLE, BOLD, BOLD, ITALIC, ITALIC, ITALIC, ITALIC, ITALIC, UNDERLINE, UNDERLINE, SMALL, BIG, FONT,
        CENTER, PRE, CODE, CODE, CODE, CODE, LABEL, QUOTE_BLOCK, DEFINITIONS, TERM, DEFINITION,
        SECTION, SECTION, SECTION, SECTION, SECTION, SECTION, SECTION, SECTION, SECTION,
        SECTION, SECTION, SECTION, SECTION, SECTION, SUB, SUP, STRIKE, STRIKE, STRIKE,
        CAPTION, SCRIPT, HTML, HEAD, TITLE, STYLE, META, LINK_TAG, TABLE_SECTION, TABLE_SECTION,
        TABLE_SECTION, COLUMNS, COLUMNS, NOSCRIPT
    };

    /** Attribute names that the parser reads itself rather than storing them under a key. */
    public static final int CHECKED = 0x10001;
    public static final int DISABLED = 0x10002;
    public static final int MULTIPLE = 0x10003;
    public static final int READ_ONLY = 0x10004;
    public static final int INLINE_STYLE = 0x10005;
    public static final int CONTENT = 0x10006;
    public static final int REL = 0x10007;

    private static final String[] ATTRIBUTE_TABLE = {
        "id", "class", "title", "alt", "onshow", "oncover", "onclick", "onchange", "onload",
        "onunload", "download", "href", "target", "binding", "src", "name", "value", "action",
        "onhide", "type", "scrollbar", "width", "height", "size", "cols", "rows", "cellspacing",
        "cellpadding", "border", "rowspan", "colspan", "maxlength", "nodeid", "num",
        "checked", "selected", "disabled", "multiple", "readonly", "style", "content",
        "rel",
        SCRIPT + ":src", FORM + ":method", FORM + ":enctype", PROGRESS + ":mode", AREA + ":coords"
    };

    private static final int[] ATTRIBUTE_TABLE_KEYS = {
        1, ConnectionNode.CLASS_ATTR, ConnectionNode.TITLE_ATTR, ConnectionNode.ALT_ATTR, 6, 7,
        ConnectionNode.ONCLICK_ATTR, 9, 10,
        11, ConnectionNode.DOWNLOAD_ATTR, 13, 18, 23, 24, 27, 28, 29,
        35, 4100, 4104, 8194, 8193, 8196, 8197, 8198, 8199,
        8200, 8201, 8202, 8203, ConnectionNode.MAXLENGTH_ATTR, 8205, 16387,
        CHECKED, CHECKED, DISABLED, MULTIPLE, READ_ONLY, INLINE_STYLE, CONTENT,
        REL,
        3, 4101, 4103, 8207, -32767
    };

    private static final String[] VALUE_TABLE = {
        "4100:text", "4100:password", "4100:checkbox", "4100:radio", "4100:submit", "4100:reset",
        "4100:hidden", "4100:file", "4100:image", "4100:button", "4100:email", "4100:tel",
        "4100:url", "4100:search", "4100:number",
        "4101:get", "4101:post",
        "4103:multipart/form-data", "4103:application/x-www-form-urlencoded", "4103:text/plain"
    };

    private static final int[] VALUE_TABLE_CODES = {
        1, 2, 3, 4, 5, 6,
        7, 8, 9, 10, 1, 1,
        1, 1, 1,
        1, 2,
        1, 2, 2
    };

    private static final String[] ENTITY_NAMES = {
        "amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "trade", "hellip", "mdash",
        "ndash", "laquo", "raquo", "lsquo", "rsquo", "ldquo", "rdquo", "middot", "bull", "euro",
        "pound", "yen", "cent", "sect", "deg", "plusmn", "times", "divide", "larr", "rarr", "uarr",
        "darr", "shy", "zwnj", "zwj", "lrm", "rlm"
    };

    private static final String ENTITY_CHARS = "&<>\"'\u00a0\u00a9\u00ae\u2122\u2026\u2014"
        + "\u2013\u00ab\u00bb\u2018\u2019\u201c\u201d\u00b7\u2022\u20ac"
        + "\u00a3\u00a5\u00a2\u00a7\u00b0\u00b1\u00d7\u00f7\u2190\u2192\u2191"
        + "\u2193\u00ad\u200c\u200d\u200e\u200f";

    /**
     * The number of the name in chars[off..off+len) under seed (see the class comment), or -1.
     */
    public final int lookup(int seed, char[] chars, int off, int len) {
        if (len <= 0) {
            return -1;
        }
        if (chars[off] == '&') {
            return lookupEntity(chars, off, len);
        }
        String name = new String(chars, off, len).toLowerCase();
        Integer found;
        if (seed == TAG_NAMES) {
            found = (Integer) tags.get(name);
        } else if (seed >= 0) {
            found = (Integer) tagAttributes.get(seed + ":" + name);
            if (found == null) {
                found = (Integer) attributes.get(name);
            }
        } else {
            Hashtable table = (Hashtable) values.get(new Integer(-2 - seed));
            found = table != null ? (Integer) table.get(name.trim()) : null;
        }
        return found != null ? found.intValue() : -1;
    }

    /**
     * "&name;", "&#digits;" or "&#xhex;" (the ';' may be left off) to its char.
     */
    private int lookupEntity(char[] chars, int off, int len) {
        int end = off + len;
        if (chars[end - 1] == ';') {
            end--;
        }
        int start = off + 1;
        if (start >= end) {
            return -1;
        }
        if (chars[start] == '#') {
            int radix = 10;
            start++;
            if (start < end && (chars[start] == 'x' || chars[start] == 'X')) {
                radix = 16;
                start++;
            }
            if (start >= end) {
                return -1;
            }
            int code = 0;
            for (int i = start; i < end; i++) {
                int digit = Character.digit(chars[i], radix);
                if (digit < 0 || code > 0x10ffff) {
                    return -1;
                }
                code = code * radix + digit;
            }
            return code <= 0x10ffff ? code : -1;
        }
        Integer found = (Integer) entities.get(new String(chars, start, end - start));
        return found != null ? found.intValue() : -1;
    }
}
