/*
 * Turns upper-case style property names and values into 16-bit codes and numbers. encodeProperty
 * hashes the name to a 12-bit id and ORs in a type from classifyValue; parseLongValue takes such a
 * code back and reads the value as a number according to the type in its top bits.
 * parseUrlArgument separately extracts the argument of a "URL(...)" value.
 */
package unnamed;

public final class KeyCodec {
    public static final short[] propertyCodes = {
        484,
        16868,
        1859,
        18243,
        3036,
        -29732,
        11034,
        1302,
        610,
        16994,
        2122,
        18506,
        17,
        16401,
        290,
        16674,
        574,
        16958,
        8368,
        9880,
        11871,
        12144,
        8332
    };
    private static final int urlPrefixLength = "URL(NOVINDEX://".length();

    /**
     * Computes the usual 31-based string hash in a short and keeps its low 12 bits, so ids range
     * from 0 to 4095 and different names can share an id.
     */
    private static short hashProperty(String name) {
        short hash = 0;
        int pos = 0;
        char[] chars;
        int length = (chars = name.toCharArray()).length;
        for (int i = 0; i < length; ++i) {
            char ch = chars[pos++];
            hash = (short) (31 * hash + ch);
        }
        // Low 12 bits hold the property id; the value type is OR-ed in above them
        short id = (short) (hash & 4095);
        // Only this name is moved from id 2478 to 2479, which classifyValue treats as a length.
        if (id == 2478 && name.equals("-WEBKIT-TRANSITION-DURATION")) {
            ++id;
        }
        return id;
    }

    /**
     * A type of -1 makes the whole code -1, since OR-ing with all bits set discards the id; type
     * 8192 with id 2479 gives 10671.
     */
    public static final short encodeProperty(String name, String value) {
        short id = hashProperty(name);
        short type = classifyValue(id, value.trim());
        short code = (short) (type | id);
        return code;
    }

    /**
     * Returns 0, 4096, 8192, 16384, -32768 or -1; shifted right by 12 these give 0, 1, 2, 4, -8
     * and -1, which parseLongValue tests.
     */
    private static short classifyValue(short id, String value) {
        short result;
        boolean allowsAuto;
        switch (id) {
            case 17:
            case 290:
            case 484:
            case 574:
            case 610:
            case 1859:
            case 2122:
                // These ids are 16384 unless the value starts with "THEME-", which gives 0.
                if (value.startsWith("THEME-")) {
                    result = 0;
                } else {
                    result = 16384;
                }
                return result;
            case 99:
            case 345:
            case 1319:
            case 1446:
            case 2033:
            case 2338:
            case 2478:
            case 3222:
            case 3270:
            case 3357:
            case 3360:
            case 3882:
            case 3975:
                // Percent is checked before PX, so "50%" gives 4096; a value ending in AUTO counts
                // as a length only for five of these ids.
                if (value != null) {
                    if (value.endsWith("%")) {
                        result = 4096;
                        return result;
                    }

                    if (value.endsWith("PX")) {
                        result = 8192;
                        return result;
                    }

                    if (value.endsWith("AUTO") || value.endsWith("auto")) {
                        allowsAuto = id == 2478 || id == 3270 || id == 3357 || id == 3222 || id == 3882;
                        if (allowsAuto) {
                            result = 8192;
                            return result;
                        }
                    }
                }
                // falls through; none of these ids matches below, so the result is -1
            default:
                if (id == 3816) {
                    result = 0;
                } else if (id == 1344) {
                    result = 16384;
                } else if (id == 1302) {
                    result = 0;
                } else if (id == 3036) {
                    if (value.startsWith("URL(NOVINDEX://")) {
                        result = -32768;
                    } else {
                        result = 0;
                    }
                } else {
                    boolean isLength;
                    lookup:
                    {
                        switch (id) {
                            case 140:
                            case 161:
                            case 176:
                            case 197:
                            case 1026:
                            case 1052:
                            case 1058:
                            case 1186:
                            case 1360:
                            case 1462:
                            case 1570:
                            case 1683:
                            case 1688:
                            case 1709:
                            case 1826:
                            case 1887:
                            case 2209:
                            case 2479:
                            case 2510:
                            case 2543:
                            case 2629:
                            case 2693:
                            case 2842:
                            case 2953:
                            case 3054:
                            case 3679:
                            case 3700:
                            case 3775:
                            case 3952:
                            case 3973:
                                isLength = true;
                                break lookup;
                        }

                        isLength = false;
                    }

                    // Listed ids are lengths whatever the value; any other id reaching here yields
                    // -1.
                    if (isLength) {
                        result = 8192;
                    } else {
                        result = -1;
                    }
                }

                return result;
        }
    }

    /**
     * Returns -1 for null or empty values, unknown types and any parse exception.
     */
    public static final long parseLongValue(short code, String value) {
        if (value != null && value.length() != 0) {
            double seconds;
            double millis;
            try {
                String trimmed = value.trim();
                // Type 1: the number before '%' is parsed and truncated, so "12.5%" gives 12; a
                // value without '%' throws and ends in -1.
                if (code >> 12 == 1) {
                    value = trimmed.substring(0, trimmed.indexOf(37));
                    return (long) Double.parseDouble(value);
                }

                if (code >> 12 == 2) {
                    int pxIndex;
                    if ((pxIndex = trimmed.indexOf("PX")) >= 0) {
                        value = trimmed.substring(0, pxIndex);
                        return (long) Double.parseDouble(value);
                    }

                    // 10671 and 11145 are 8192 OR-ed with ids 2479 and 2953; for these, seconds
                    // are converted, so "0.5S" gives 500.
                    if ((code == 10671 || code == 11145) && trimmed.endsWith("S")) {
                        seconds = Double.parseDouble(trimmed.substring(0, trimmed.indexOf("S")));
                        millis = seconds * 1000.0D;
                        return (long) millis;
                    }

                    // Other non-AUTO values are hashed as keywords with the same function as
                    // names, while AUTO yields the fixed 1455.
                    if (!trimmed.endsWith("AUTO") && !trimmed.endsWith("auto")) {
                        return (long) hashProperty(trimmed);
                    }

                    return 1455L;
                }

                // Type 4: "transparent" in all-lower or all-upper case gives -2; anything else is
                // parsed by HexParser.
                if (code >> 12 == 4) {
                    if (!trimmed.equals("transparent") && !trimmed.equals("TRANSPARENT")) {
                        return HexParser.parseHex(trimmed);
                    }

                    return -2L;
                }

                // -32768 >> 12 is -8, so this is the URL type; the text between the prefix and ')'
                // is read as hex after a '#', else as decimal.
                if (code >> 12 != -8 || !trimmed.startsWith("URL(NOVINDEX://")) {
                    return -1L;
                }

                value = trimmed.substring(urlPrefixLength, trimmed.indexOf(41, urlPrefixLength));
                if (value.startsWith("#")) {
                    value = value.substring(1);
                    return Long.parseLong(value, 16);
                }

                return Long.parseLong(value);
            } catch (Exception parseError) {
                return -1L;
            }
        } else {
            return -1L;
        }
    }

    /**
     * Returns the trimmed text unchanged unless it starts with "URL(", in which case the part
     * inside the parentheses is returned with one pair of quotes removed; e.g. "URL('a.png')"
     * gives "a.png". A missing ')' throws and ends in null.
     */
    public static final String parseUrlArgument(String text) {
        if (text != null && text.length() != 0) {
            String result = null;
            try {
                result = text.trim();
                if (result.startsWith("URL(")) {
                    int open = result.indexOf(40);
                    result = result.substring(open + 1, result.indexOf(41, open));
                    boolean quoted = result.startsWith("'")
                            || result.startsWith("\"");
                    if (quoted) {
                        result = result.substring(1, result.length() - 1);
                    }
                }

                return result;
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }
}
