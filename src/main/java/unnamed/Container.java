/*
 * A text node: it collects parsed character data into chars, joining pieces with one space. It can
 * rewrite that text through ConstantPool.substituteVariables and answers simple questions about
 * it, such as whether it is blank.
 */
package unnamed;

public final class Container extends ConnectionNode {
    /**
     * One buffer reused by every instance. It holds substitution output before that output is
     * copied to an exact-size array.
     */
    private static char[] scratch;
    public char[] chars;
    /** The text as parsed, kept once ConnectionNode.layoutWithin fills in its references. */
    public char[] template;

    public Container() {
        super((byte) 3);
        display = 2;
    }

    /**
     * The copy shares the same chars array, and template is not copied.
     */
    public Container(Container other) {
        super(other);
        this.chars = other.chars;
    }

    public final ConnectionNode copy() {
        return new Container(this);
    }

    public final void wrap(HtmlPage doc, DataSource resolver) {
        if (resolver != null) {
            if (scratch == null) {
                scratch = new char[256];
            }
            int count;
            // chars changes only when substitution reports a positive count; zero keeps the text
            // as it was.
            if ((count = ConstantPool.substituteVariables(resolver, chars, 0, chars.length, scratch, true)) > 0) {
                chars = new char[count];
                System.arraycopy(scratch, 0, chars, 0, count);
            }
        }
    }

    /**
     * The first piece gets a leading space when space is true. Later pieces get one only if the
     * text so far does not already end in whitespace. Example: "ab" plus "cd" with space gives "ab
     * cd", and "ab " plus "cd" also gives "ab cd".
     */
    public final void append(char[] source, int offset, int length, boolean space) {
        if (chars == null) {
            int newLength = length;
            if (space) {
                newLength++;
            }
            chars = new char[newLength];
            if (space) {
                chars[0] = ' ';
                System.arraycopy(source, offset, chars, 1, length);
                return;
            }
            System.arraycopy(source, offset, chars, 0, length);
            return;
        }
        char[] old;
        int newLength = (old = chars).length + length;
        int spaceFlag = 0;
        if (space && !StringUtil.isSpace(chars[old.length - 1])) {
            spaceFlag = 1;
            newLength++;
        }
        chars = new char[newLength];
        System.arraycopy(old, 0, chars, 0, old.length);
        if (spaceFlag != 0) {
            chars[old.length] = ' ';
        }
        // newLength - length places the piece after the optional space.
        System.arraycopy(source, offset, chars, newLength - length, length);
    }

    public final char[] getChars() {
        String text;
        // Inside a textarea with a non-null value, that value replaces the parsed text.
        if (parent != null && ((ConnectionNode) parent).tagId == ConnectionNode.TAG_TEXTAREA && (text = ((ConnectionNode) parent).getValue()) != null) {
            return text.toCharArray();
        }
        return chars;
    }

    /**
     * An empty array counts as blank.
     */
    public final boolean isBlank() {
        for (int index = 0; index < chars.length; index++) {
            if (!StringUtil.isSpace(chars[index])) {
                return false;
            }
        }
        return true;
    }

    public final boolean hasBrackets() {
        for (int index = 0; index < chars.length; index++) {
            if (chars[index] == '(' || chars[index] == ')' || chars[index] == '{' || chars[index] == '}' || chars[index] == '[' || chars[index] == ']' || chars[index] == '>' || chars[index] == '<') {
                return true;
            }
        }
        return false;
    }

    public final String toString() {
        return new String(chars);
    }
}
