/*
 * Collects a form's values in three stores, each created on first write. The first is a map from
 * integer field ids to strings or shared Booleans. The second is a 1-based array of text
 * fragments, which buildPayload joins and turns into bytes with optional trailing bytes. The third
 * is a table of Vector arrays per field index, which collectVectors merges with the rows of the
 * extras table. clear drops the three stores but leaves extras in place.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FormFields {
    /**
     * Null until the first put, and get and containsKey treat that as an empty map.
     */
    private Hashtable values;

    /**
     * Allocated with fieldCount slots on the first setFieldAt, and slot i holds field index i + 1.
     */
    private String[] fieldArray;

    private int fieldCount;

    /**
     * 1-based, so buildPayload leaves out slot skipIndex - 1; 0 or any out-of-range value leaves
     * nothing out.
     */
    public int skipIndex;

    /**
     * Keys are field indexes as decimal strings (see putVectors), and only element 0 of each
     * stored array is read back.
     */
    private Hashtable vectorTable;

    public static final Boolean BOOL_TRUE = new Boolean(true);

    public static final Boolean BOOL_FALSE = new Boolean(false);

    public IntKeyTable extras = null;

    public FormFields(int k) {
        this.fieldCount = k;
        this.values = null;
        this.fieldArray = null;
    }

    public final void putBoolean(int fieldId, boolean flag) {
        if (this.values == null) {
            this.values = new Hashtable();
        }
        this.values.put(new Integer(fieldId), flag ? BOOL_TRUE : BOOL_FALSE);
    }

    public final void putString(int fieldId, String text) {
        if (this.values == null) {
            this.values = new Hashtable();
        }
        this.values.put(new Integer(fieldId), text);
    }

    /**
     * Non-null slots are joined in array order. For example, slots "a", "x", "b" with skipIndex 2
     * give "ab", and any date bytes follow that text. If setFieldAt never ran, date itself is
     * returned, or null when it is absent.
     */
    public final byte[] buildPayload(byte[] date) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        if (this.fieldArray != null) {
            for (int i = 0; i < this.fieldArray.length; i++) {
                if (i != this.skipIndex - 1 &&
                        this.fieldArray[i] != null) {
                    sb.append(this.fieldArray[i]);
                }
            }

            String textStr = sb.toString();
            byte[] buf1 = StringUtil.toUtf8(textStr);
            if (date != null) {
                byte[] combined = new byte[buf1.length + date.length];
                System.arraycopy(buf1, 0, combined, 0, buf1.length);
                System.arraycopy(date, 0, combined, buf1.length, date.length);
                return combined;
            }
            return buf1;
        }

        if (date != null) {
            return date;
        }
        return null;
    }

    public final Object get(int fieldId) {
        if (this.values != null) {
            return this.values.get(new Integer(fieldId));
        }
        return null;
    }

    public final boolean containsKey(int fieldId) {
        if (this.values != null) {
            return this.values.containsKey(new Integer(fieldId));
        }
        return false;
    }

    /**
     * The array is allocated even when index falls outside 1..fieldCount, and such an index is
     * then ignored.
     */
    public final void setFieldAt(int index, String value) {
        if (fieldArray == null) {
            fieldArray = new String[fieldCount];
        }

        if (index >= 1 && index <= fieldCount) {
            fieldArray[index - 1] = value;
        }
    }

    public final void clear() {
        this.values = null;
        this.fieldArray = null;
        this.vectorTable = null;
    }

    public final IntKeyTable getOrCreateExtras() {
        if (this.extras == null) {
            this.extras = new IntKeyTable();
        }
        return this.extras;
    }

    /**
     * Reads extras without a null check, so getOrCreateExtras must have run first.
     */
    public final Vector[] collectVectors(Vector[] extraVectors) {
        Vector[] arrayOfVector = new Vector[]{new Vector()};
        if (vectorTable != null) {
            Enumeration e = vectorTable.keys();
            while (e.hasMoreElements()) {
                Vector[] vector = (Vector[]) vectorTable.get(e.nextElement());
                // Hashtable key order is unspecified, so items from different field indexes may
                // come out in any order.
                for (int m = 0; m < vector[0].size(); m++) {
                    arrayOfVector[0].addElement(vector[0].elementAt(m));
                }
            }
        }
        // extraVectors contributes only when it holds exactly two vectors, and only its first one
        // is used.
        if (extraVectors != null && extraVectors.length == 2) {
            for (int l = 0; l < extraVectors[0].size(); l++) {
                arrayOfVector[0].addElement(extraVectors[0].elementAt(l));
            }
        }
        Vector localVector = new Vector(this.extras.size());
        int[] keys = this.extras.getKeys();

        // Each extras value is an Object array of at least four elements, reordered into a row:
        // key text, empty string, then elements 3, 1, 0, 2.
        for (int k = 0; k < keys.length; k++) {
            Object[] o = new Object[6];
            Object[] t = (Object[]) this.extras.getInt(keys[k]);
            o[0] = String.valueOf(keys[k]);
            o[1] = "";
            o[2] = t[3];
            o[3] = t[1];
            o[4] = t[0];
            o[5] = t[2];
            localVector.addElement(o);
        }
        arrayOfVector = new Vector[]{arrayOfVector[0], localVector};

        return arrayOfVector;
    }

    /**
     * A later call with the same index replaces the earlier vectors, and an out-of-range index is
     * dropped after the table has been created.
     */
    public final void putVectors(int fieldIndex, Vector[] vectors) {
        if (this.vectorTable == null) {
            this.vectorTable = new Hashtable();
        }
        if (fieldIndex >= 1 && fieldIndex <= this.fieldCount) {
            this.vectorTable.put(Integer.toString(fieldIndex), vectors);
        }
    }
}
