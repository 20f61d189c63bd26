package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

public final class Url
{
  /**
   * Rebuilt text of the URL; null only when the constructor is given null, and then the other
   * fields keep their initial values.
   */
  public final String url;
  private String protocol = null;
  public String host = null;
  /**
   * While parsing, -1 means digits after ':' are still being read. Once built, the port lies in 0
   * to 65535, and 80 stands for no port or a port out of range.
   */
  public int port = -1;
  public String path = null;
  private String query = null;
  public String fragment = null;
  /**
   * checkPath rejects these in a path or fragment; in the rebuilt url they would be read as
   * starting a query or fragment.
   */
  private static char[] forbiddenChars = {'#', '?'};

  public Url(String spec)
    throws IllegalArgumentException
  {
    if (spec == null)
    {
      this.url = null;
      return;
    }
    StringBuffer buffer = new StringBuffer();
    char[] chars = spec.toCharArray();
    int start = spec.indexOf("://");
    // spec must contain "://"; otherwise start is -1 and the String constructor throws an index
    // exception before any check runs.
    this.protocol = new String(chars, 0, start);
    // Host, port, path, query and fragment are collected in turn; a part is finished once its field is set
    for (int pos = start + 3; pos < chars.length; pos += 1)
    {
      char c = chars[pos];
      boolean last = pos == chars.length - 1;
      if (this.host == null)
      {
        if (c == '/')
        {
          // The '/' is not skipped; the append at the end of the loop puts it at the start of the
          // path.
          this.host = buffer.toString();
          this.port = 80;
          buffer.setLength(0);
        }
        else
        {
          if (c == ':')
          {
            this.host = buffer.toString();
            this.port = -1;
            buffer.setLength(0);
            continue;
          }
          if (c == '?')
          {
            this.host = buffer.toString();
            this.port = 80;
            buffer.setLength(0);
            // No path was given, so path is set to "/" and the following characters form the
            // query.
            this.path = "/";
            continue;
          }
          if (c == '#')
          {
            this.host = buffer.toString();
            this.port = 80;
            buffer.setLength(0);
            this.path = "/";
            this.query = "";
            continue;
          }
          // The last character ends whichever part is being read; the append at the end of the
          // loop then adds it again to a buffer that is never read.
          if (last)
          {
            buffer.append(c);
            this.host = buffer.toString();
            this.port = 80;
            buffer.setLength(0);
          }
        }
      }
      else if (this.port == -1)
      {
        if ((c == '/') || (c == '#') || (c == '?'))
        {
          this.port = (buffer.length() > 0 ? Integer.parseInt(buffer.toString()) : 80);
          buffer.setLength(0);
          if (c == '?')
          {
            this.path = "/";
            continue;
          }
          if (c == '#')
          {
            this.path = "/";
            this.query = "";
            continue;
          }
        }
        else if (last)
        {
          buffer.append(c);
          this.port = Integer.parseInt(buffer.toString());
          buffer.setLength(0);
        }
      }
      else if (this.path == null)
      {
        if ((c == '?') || (c == '#'))
        {
          this.path = buffer.toString();
          buffer.setLength(0);
          if (c == '#') {
            this.query = "";
          }
          continue;
        }
        if (last)
        {
          buffer.append(c);
          this.path = buffer.toString();
          buffer.setLength(0);
        }
      }
      else if (this.query == null)
      {
        if (c == '#')
        {
          this.query = buffer.toString();
          buffer.setLength(0);
          continue;
        }
        if (last)
        {
          buffer.append(c);
          this.query = buffer.toString();
          buffer.setLength(0);
        }
      }
      else if ((this.fragment == null) && (last))
      {
        buffer.append(c);
        this.fragment = buffer.toString();
        buffer.setLength(0);
      }
      buffer.append(c);
    }
    checkProtocol(this.protocol);
    if (!this.protocol.equals("file")) {
      checkHost(this.host);
    }
    if ((this.port < 0) || (this.port > 65535)) {
      this.port = 80;
    }
    if (this.path == null) {
      this.path = "";
    } else {
      checkPath(this.path);
    }
    if (this.query == null) {
      this.query = "";
    }
    if (this.fragment == null) {
      this.fragment = "";
    } else {
      checkPath(this.fragment);
    }
    StringBuffer result = new StringBuffer(this.protocol).append("://").append(this.host);
    if (this.port != 80) {
      result.append(':').append(this.port);
    }
    if (!this.path.equals("")) {
      result.append(this.path);
    }
    if (!this.query.equals("")) {
      result.append('?').append(this.query);
    }
    if (!this.fragment.equals("")) {
      result.append('#').append(this.fragment);
    }
    this.url = result.toString();
  }

  private void checkProtocol(String value)
    throws IllegalArgumentException
  {
    if ((value == null) || (value.length() == 0)) {
      throw new IllegalArgumentException("Bad URL Exception: Missing protocol");
    }
    String lower = value.toLowerCase();
    int length = lower.length();
    for (int j = 0; j < length; j += 1)
    {
      int k = lower.charAt(j);
      // Only a to z pass after lower-casing, so "HTTP" is accepted and kept as written in
      // protocol, while digits, '+', '-' and '.' fail.
      if ((k < 97) || (k > 122)) {
        throw new IllegalArgumentException("Bad URL Exception: Illegal protocol characters");
      }
    }
  }

  private void checkHost(String value)
    throws IllegalArgumentException
  {
    if ((value == null) || (value.length() == 0)) {
      throw new IllegalArgumentException("Bad URL Exception: Missing host");
    }
    String lower = value.toLowerCase();
    int length = lower.length();
    for (int j = 0; j < length; j += 1)
    {
      int k = lower.charAt(j);
      // Letters in either case, digits, '.', characters above 127 and an inner '-' pass. Space,
      // control characters, DEL, all other ASCII punctuation and a leading or trailing '-' throw.
      if ((k <= 32) || (k == 43) || (k == 44) || (k == 124) || (k == 33) || (k == 34) || (k == 36) || (k == 37) || (k == 38) || (k == 47) || (k == 40) || (k == 41) || (k == 61) || (k == 63) || (k == 94) || (k == 42) || (k == 59) || (k == 58) || (k == 62) || (k == 60) || (k == 91) || (k == 93) || (k == 64) || (k == 35) || (k == 96) || (k == 123) || (k == 125) || (k == 126) || (k == 95) || (k == 39) || (k == 92) || (k == 127) || ((k == 45) && ((j == 0) || (j == length - 1)))) {
        throw new IllegalArgumentException("Bad URL Exception: Illegal host characters");
      }
    }
  }

  private void checkPath(String value)
    throws IllegalArgumentException
  {
    if (value != null)
    {
      int length = value.length();
      if (length > 0) {
        for (int j = 0; j < length; j += 1)
        {
          char c = value.charAt(j);
          for (int k = 0; k < forbiddenChars.length; k += 1) {
            if (c == forbiddenChars[k]) {
              throw new IllegalArgumentException("Bad URL Exception: Illegal characters");
            }
          }
        }
      }
    }
  }

  public final String getQuery()
  {
    // Adds the '?' that the field lacks: query "a=1" gives "?a=1", and an empty query gives "".
    if ((this.query == null) || (this.query.length() == 0)) {
      return "";
    }
    return new StringBuffer("?").append(this.query).toString();
  }

  public final String toString()
  {
    return this.url;
  }

  /**
   * An absolute URL comes back in the form the parser rebuilds (port 80 left out); text without
   * "://", such as a path and query, comes back as it is.
   */
  public static final String normalize(String text)
  {
    if ((text == null) || (text.indexOf("://") < 0)) {
      return text;
    }
    // A malformed absolute URL throws just as the constructor does.
    return new Url(text).url;
  }

  public static final byte[] decodePercent(String text)
    throws Exception
  {
    int length = text.length();
    ByteArrayOutputStream stream = new ByteArrayOutputStream(length);
    // Plain characters are encoded through the writer with AppState's encoding, so one character
    // may yield several bytes.
    OutputStreamWriter writer = new OutputStreamWriter(stream, AppState.getInstance().encoding);
    try
    {
      for (int j = 0; j < length; j += 1)
      {
        char c;
        if ((c = text.charAt(j)) != '%') {
          writer.write(c);
        } else {
          // A '%' with fewer than two characters after it ends decoding and drops the rest: "ab%4"
          // yields only the bytes of "ab".
          if (j + 2 >= length) {
            break;
          }
          char decoded = decodeHexPair(text.charAt(j + 1), text.charAt(j + 2));
          if (decoded < 0x80) {
            writer.write(decoded);
          } else {
            // Escapes above 0x7F are raw bytes, so they go to the stream without re-encoding.
            writer.flush();
            // The flush just before puts the writer's pending characters into the stream ahead of
            // this byte, keeping the input order.
            stream.write(decoded);
          }
          j += 2;
        }
      }
    }
    finally
    {
      // Closing the writer flushes its last characters; a ByteArrayOutputStream keeps its bytes
      // after close, so toByteArray still works.
      writer.close();
      stream.close();
    }
    return stream.toByteArray();
  }

  private static char decodeHexPair(char high, char low)
    throws Exception
  {
    // Each shortcut below returns the same character as the hex arithmetic at the end would; for
    // example, '2' and '0' give ' ' (0x20).
    if (high == '2')
    {
      if (low == '0') {
        return ' ';
      }
      if (low == '1') {
        return '!';
      }
      if (low == '2') {
        return '"';
      }
      if (low == '3') {
        return '#';
      }
      if (low == '4') {
        return '$';
      }
      if (low == '5') {
        return '%';
      }
      if (low == '6') {
        return '&';
      }
      if (low == '7') {
        return '\'';
      }
      if (low == '8') {
        return '(';
      }
      if (low == '9') {
        return ')';
      }
      if ((low == 'c') || (low == 'C')) {
        return ',';
      }
      if ((low == 'f') || (low == 'F')) {
        return '/';
      }
      if ((low == 'e') || (low == 'E')) {
        return '.';
      }
    }
    else if (high == '3')
    {
      if ((low == 'A') || (low == 'a')) {
        return ':';
      }
      if ((low == 'B') || (low == 'b')) {
        return ';';
      }
      if ((low == 'C') || (low == 'c')) {
        return '<';
      }
      if ((low == 'D') || (low == 'd')) {
        return '=';
      }
      if ((low == 'E') || (low == 'e')) {
        return '>';
      }
      if ((low == 'F') || (low == 'f')) {
        return '?';
      }
    }
    else if (high == '5')
    {
      if ((low == 'B') || (low == 'b')) {
        return '[';
      }
      if ((low == 'C') || (low == 'c')) {
        return '\\';
      }
      if ((low == 'D') || (low == 'd')) {
        return ']';
      }
      if ((low == 'E') || (low == 'e')) {
        return '^';
      }
    }
    else if (high == '6')
    {
      if (low == '0') {
        return '`';
      }
    }
    else if (high == '7')
    {
      if ((low == 'B') || (low == 'b')) {
        return '{';
      }
      if ((low == 'D') || (low == 'd')) {
        return '}';
      }
      if ((low == 'E') || (low == 'e')) {
        return '~';
      }
    }
    // Character.digit gives -1 for a non-hex digit, which makes value negative: "4G" gives (4 <<
    // 4) | -1 = -1 and throws, while "E9" gives 14 * 16 + 9 = 233.
    int value = Character.digit(high, 16) << 4 | Character.digit(low, 16);
    if (value >= 0) {
      return (char)value;
    }
    throw new Exception(new StringBuffer("Could not parse %").append(high).append(low).toString());
  }

  public static final String unescapeAmpersands(String text)
  {
    if (text != null)
    {
      // Only "&amp;" at or after the first '?' is replaced, so the scheme, host and path keep
      // their text as written.
      int queryStart = text.indexOf('?');
      if (queryStart != -1)
      {
        StringBuffer buffer = new StringBuffer(text);
        int j;
        // The search restarts at queryStart each round, so nested escapes collapse fully:
        // "?a=1&amp;amp;b=2" becomes "?a=1&b=2".
        while ((j = buffer.toString().indexOf("&amp;", queryStart)) != -1)
        {
          buffer.delete(j, j + 5);
          buffer.insert(j, '&');
        }
        return buffer.toString();
      }
    }
    return text;
  }

  public static final String encodeUrl(String text)
  {
    if (text == null) {
      return null;
    }
    int length = text.length();
    StringBuffer buffer = new StringBuffer(length);
    for (int j = 0; j < length; j += 1)
    {
      int k;
      // These ASCII codes are all 0x20 or above, so toHexString gives two lowercase digits: space
      // becomes "%20" and '|' becomes "%7c". '%', '#', '?' and '&' are kept as they are.
      if (((k = text.charAt(j)) == ' ') || (k == 34) || (k == 60) || (k == 62) || (k == 92) || (k == 94) || (k == 96) || (k == 123) || (k == 124) || (k == 125) || (k == 91) || (k == 93) || (k == 127))
      {
        buffer.append('%');
        buffer.append(Integer.toHexString(k));
      }
      else if (k > 127)
      {
        String encoded;
        // A null result means the character is left out of the output.
        if ((encoded = percentEncodeChar((char)k)) != null) {
          buffer.append(encoded);
        }
      }
      else if (k < 32)
      {
        buffer.append('%');
        // Pads codes below 16 to two digits, so a line feed becomes "%0a".
        if (k < 16) {
          buffer.append('0');
        }
        buffer.append(Integer.toHexString(k));
      }
      else
      {
        buffer.append((char)k);
      }
    }
    return buffer.toString();
  }

  // Percent-encodes the UTF-8 bytes of a character above 0x7F
  private static String percentEncodeChar(char c)
  {
    try
    {
      // The low six bits with the 10xxxxxx continuation prefix, so 0xE9 gives "a9".
      String lastByte = Integer.toHexString(c & 0x3F | 0x80);
      if ((c & 0xF800) == 0)
      {
        // For c below 0x800, (c << 2 | 0xC000) >> 8 equals 0xC0 | (c >> 6), so 0xE9 gives "c3" and
        // 'é' becomes "%c3%a9".
        String firstByte = Integer.toHexString((c << '\002' | 0xC000) >> 8);
        return new StringBuffer("%").append(firstByte).append('%').append(lastByte).toString();
      }
      // Otherwise three bytes: 0xE0 with the top four bits, then the middle six bits, then the low
      // six, so 0x20AC gives "%e2%82%ac".
      StringBuffer buffer = new StringBuffer("%").append(Integer.toHexString((c & 0xF000) >> '\f' | 0xE0)).append('%');
      buffer.append(Integer.toHexString(c >> '\006' & 0x3F | 0x80)).append('%').append(lastByte);
      return buffer.toString();
    }
    catch (Exception e) {}
    return null;
  }
}
