package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public final class MarkupReader {
 
    public ResponseSnapshot handler;

    public CharMap characterTable = CharMap.getInstance();

    public HtmlParser tokenSink = null;
    public ConstantPool textBuffer = new ConstantPool();

    public int charCount = 0;
    public int codeSeed = -1;
    public int tokenStart = -1;
    public int cursor = 0;
    public int pendingCount = 0;
    public int[] tagStack = new int[512];
    public int lastChar = -1;
    public boolean inTag = false;
    public boolean inCommentTag = false;

    public int line = 0;
    public int column = 0;

    public char[] nameBuffer = new char[256];
    public int nameLength = 0;
    public int nameStart = -1;

    public String[] pushedStrings = new String[5];
    public int[] pushedPos = new int[5];
    public int stackTop = -1;

    public Hashtable entities = null;

    /// ************************************************************
    /// * These fields have something to do with reading from the *
    /// * underlying Reader.                                     *
    /// ************************************************************
    
    public java.io.Reader input = null;
    public boolean eof = false;

    public char[] readBuffer = new char[256];
    public int readPos = 256;
    public int readLimit = 0;

    /**
     * A name of the form &$name; is looked up in the entity table first, and its mapping then goes
     * to the character table. The shortest such form is "&$;", which needs 3 chars. Returns -1
     * when nothing matches or the table is null.
     */
    public final int decodeName() {
        int result = -1;

        if (nameLength >= 3 && nameBuffer[0] == '&' && nameBuffer[1] == '$' && nameBuffer[nameLength - 1] == ';') {
            /// ************************************************************
            /// * The name is a private entity (enclosed in &$ and ;). It *
            /// * is resolved through the entity table first.            *
            /// ************************************************************
            if (entities != null) {
                String name = new String(nameBuffer, 2, nameLength - 3);
                String mapping = (String) entities.get(name);

                if (mapping != null) {
                    int length = mapping.length();

                    if (length > 0) {
                        char[] v = mapping.toCharArray();
                        result = characterTable.lookup(codeSeed, v, 0, length);
                    }
                }
            }
        } 

        else {
            /// ************************************************************
            /// * The name is looked up directly in the character table. *
            /// ************************************************************      
            result = characterTable.lookup(codeSeed, nameBuffer, 0, nameLength);
        }

        return result;
    }

    /**
     * Pushed-back strings are served first, newest on top, until each is used up. After that the
     * buffered Reader is used.
     */
    public final int readChar() throws IOException {
        while (stackTop >= 0) {
            String s = pushedStrings[stackTop];

            if (pushedPos[stackTop] < s.length()) {
                return s.charAt(pushedPos[stackTop]++);
            }

            pushedStrings[stackTop] = null;
            pushedPos[stackTop] = 0;
            stackTop--;
        }

        if (readPos >= readLimit) {

            readPos = 0;
            readLimit = 0;

            int i = input.read(readBuffer, 0, readBuffer.length);

            // Utf8Reader returns 0, not -1, when the stream ends in the middle of a read.
            if (i <= 0) {
                // End of input returns -1 with the buffer left empty, so the next call reads
                // again.
                return -1;
            } else {
                if (i > readBuffer.length) {
                    i = readBuffer.length;
                }

                readLimit = i;
            }
        }

        char c = readBuffer[readPos++];

        charCount++;

        // Input is capped at 0x40000 (262144) chars, and past that -1 is returned as if at end of
        // input.
        if (charCount > 0x40000) {
            return -1;
        }

        // A non-breaking space is treated as a plain space.
        if (c == 0x00A0) {
            c = ' ';
        }

        return c;
    }

 
    /**
     * The next char, with line and column counted; -1 at the end of input.
     */
    public final int next() throws IOException {
        int c = readChar();
        if (c == '\n') {
            line++;
            column = 0;
        } else {
            column++;
        }
        return c;
    }

    /**
     * Serves text before the rest of the input. Strings nest up to five deep; past that the text is
     * dropped.
     */
    public final boolean pushString(String text) {
        if (stackTop + 1 >= pushedStrings.length || text.length() == 0) {
            return false;
        }
        stackTop++;
        pushedStrings[stackTop] = text;
        pushedPos[stackTop] = 0;
        return true;
    }

    /** Gives c back, to be read again next. */
    public final void unread(int c) {
        if (c >= 0) {
            pushString(String.valueOf((char) c));
        }
    }

    public static final boolean isNameChar(int c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_'
                || c == ':' || c == '.' || c > 0x7f;
    }

    public static final boolean isSpace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f';
    }

    /**
     * Reads a name starting with first into nameBuffer (names past its size are cut) and returns
     * the char after it, which is not consumed from the caller's view: it is returned, not unread.
     * A private entity "&$name;" inside a name is kept whole, for decodeName.
     */
    public final int readName(int first) throws IOException {
        nameLength = 0;
        nameStart = column;
        int c = first;
        while (isNameChar(c) || c == '&' && nameLength == 0 || c == '$' && nameLength == 1 && nameBuffer[0] == '&'
                || c == ';' && nameLength >= 2 && nameBuffer[0] == '&') {
            if (nameLength < nameBuffer.length) {
                nameBuffer[nameLength++] = (char) c;
            }
            if (c == ';') {
                c = next();
                break;
            }
            c = next();
        }
        return c;
    }

    public final String nameString() {
        return new String(nameBuffer, 0, nameLength);
    }

    /**
     * After a '&': reads a reference up to its ';' into nameBuffer ("&amp;", "&#38;", "&$name;").
     * A private entity is served as its text from the entity table from here on (nothing when the
     * table does not hold it) and -2 is returned; a character reference gives its char. -1 means none: nameBuffer then holds the
     * text as read, which stands for itself. The char that ended the reference is given back.
     */
    public final int readReference() throws IOException {
        nameLength = 0;
        nameBuffer[nameLength++] = '&';
        int c = next();
        while (nameLength < 40 && (isNameChar(c) || c == '#' || c == '$' && nameLength == 1)) {
            nameBuffer[nameLength++] = (char) c;
            c = next();
        }
        if (c == ';') {
            nameBuffer[nameLength++] = ';';
        } else {
            unread(c);
        }
        if (nameLength >= 3 && nameBuffer[1] == '$') {
            if (nameBuffer[nameLength - 1] == ';') {
                String mapping = entities != null ? (String) entities.get(new String(nameBuffer, 2, nameLength - 3)) : null;
                // An entity the table does not hold reads as nothing; past five nested expansions
                // the reference stays as written.
                if (mapping == null || mapping.length() == 0 || pushString(mapping)) {
                    return -2;
                }
            }
            return -1;
        }
        if (nameLength < 2) {
            return -1;
        }
        return characterTable.lookup(codeSeed, nameBuffer, 0, nameLength);
    }

    /**
     * Appends a code point to text, as a surrogate pair past the basic plane.
     */
    public static final void appendCode(StringBuffer text, int code) {
        if (code >= 0x10000) {
            code -= 0x10000;
            text.append((char) (0xd800 + (code >> 10)));
            text.append((char) (0xdc00 + (code & 0x3ff)));
        } else {
            text.append((char) code);
        }
    }
}
