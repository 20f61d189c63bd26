package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public final class MarkupReader {
 
    public ResponseSnapshot handler;

    public CharMap characterTable = CharMap.getInstance();

    public PageLoader2 tokenSink = null;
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

            if (i == -1) {
                // End of input returns -1 with the buffer left empty, so the next call reads
                // again.
                return i;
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

 }
