/*
 * String helpers for HTTP handling: scheme checks, resolving a relative link against a base,
 * trimming a URL to its directory or dropping its fragment, parsing HTTP dates into milliseconds,
 * and reading header lines from a stream into a table. Each method is static and stands alone.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

public final class UrlUtil implements Theme
{

	public static final String[] DAY_NAMES = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
	
	public static final String[] MONTH_NAMES = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", 
		"Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	
	public static final boolean isHttps(String httpUrl)
	{
		if(null != httpUrl)
		{
			String lower = httpUrl.toLowerCase();
			
			if(lower.startsWith("http://"))
			{
				return false;
			} else if(lower.startsWith("https://"))
			{
				return true;
			}
		}
		
		return false;
    }	
	
	public static final String resolveUrl(String url, String baseUrl)
	{
		// Null or empty input gives null, and absolute http(s) links pass through unchanged.
		if(url == null || url.length() == 0){ return null; }
		if (url.startsWith("http://") || url.startsWith("https://") ) { return url; }
		
		// A protocol-relative "//host/path" becomes https when the base is https, http otherwise.
		if (url.startsWith("//") ) 
			return new StringBuffer(10 + url.length()).append(isHttps(baseUrl) ? "https:" : "http:").append(url).toString(); 
		
		if (baseUrl == null || baseUrl.length() == 0) { return url; }
		
		String base = baseUrl;
		int pos = baseUrl.indexOf('?');
		if (pos == -1){ pos = base.length(); }
		
		pos = base.lastIndexOf('/', pos);
		
		// A slash right after another belongs to "://", so a base with no path stays whole instead
		// of being cut to its scheme.
		boolean doubleSlash = pos > 0 && base.charAt(pos - 1) == '/';
		int last = base.length() - 1;
		if (!(pos == last || doubleSlash)) base = base.substring(0, pos + 1);
		
		// Searching past "://" finds the slash that ends the host; -1 means the base has no path.
		int hostEnd = base.indexOf('/', base.indexOf(':')+3);
		
		// A root-relative link keeps only the scheme and host from the base.
		if (url.charAt(0) == '/')
		{
			if (hostEnd == -1) return new StringBuffer(10 + base.length()).append(base).append(url).toString();
			return new StringBuffer(10 + hostEnd).append(base.substring(0, hostEnd)).append(url).toString();
		}
		
		if (base.charAt(base.length() - 1) == '/') base = base.substring(0, base.length() - 1);
		if (hostEnd == -1) hostEnd = base.length();
		
		// skip leading "./" and "../" parts, climbing up one directory for each "../"
		pos = 0;
		while( pos < url.length() && url.charAt(pos) == '.' )
		{
			if (pos + 1 < url.length() && url.charAt(pos + 1) == '.')
			{
				pos += 3;
				
				int cut = base.lastIndexOf('/');
				if (cut == -1) cut = base.lastIndexOf('\\');
				if (cut >= hostEnd) base = base.substring(0, cut);
			}
			else pos += 2;
		}
		
		// Math.min covers a link that is only "." or "..", where pos runs past its end.
		return new StringBuffer(10 + base.length() + url.length()).append(base).append('/').append(url.substring(Math.min(pos, url.length()))).toString();
	}
	
	/**
	 * Keeps the URL up to and including its last slash before any query. A URL ending in a slash,
	 * or whose last slash is part of "//", comes back unchanged.
	 */
	public static final String getDirectory(String url)
	{
		int pos = url.indexOf('?');
		if (pos == -1) pos = url.length() - 1;
		
		pos = url.lastIndexOf('/', pos);
		boolean doubleSlash = (pos > 0)?(url.charAt(pos -1) == '/'):false;
		
		if (pos != url.length() - 1 && !doubleSlash) url = url.substring(0, pos + 1);
		
		return url;
	}	
	
	/**
	 * Accepts three shapes. The first is six space-separated parts: day name, day and month in
	 * either order, year and time in either order, then zone. The second is four parts whose
	 * second part is day-month-year joined by hyphens. The third is a single part of epoch
	 * seconds. Any other shape, or any exception, gives 0.
	 */
	public static final long parseHttpDate(String date)
	{
		try
		{
			int i;
			int hoursMillis, minutesMillis, offset;
			int year = 0;	
			int day = 0;	
			int month = 0;	
			int hour = 0;	
			int minute = 0;	
			int second = 0;	
			
			String parts[] = StringUtil.split(date, ' ');
			
			if (parts.length != 6) {
				if (parts.length == 4) {
					String dateParts[] = StringUtil.split(parts[1], '-');
					if (dateParts.length != 3) return 0L;
					
					String expanded[] = new String[6];
					expanded[0] = parts[0];
					expanded[1] = dateParts[0];
					expanded[2] = dateParts[1];
					expanded[3] = dateParts[2];
					expanded[4] = parts[2];
					expanded[5] = parts[3];
					
					parts = expanded;
				} else {
					
					if (parts.length == 1) {
						try {
							long millis = Long.parseLong(date) * 1000L;
							if (millis < 0) millis = 0L;
							return millis;
						} catch (NumberFormatException e) {
							return 0L;
						}
					}
					return 0L;
				}
			}
			

			String dayName = parts[0].substring(0, 3);
			
			for (i = 0; i < DAY_NAMES.length; i++) {
				if (DAY_NAMES[i].toLowerCase().equals(dayName.toLowerCase())) break;
			}

			try {
				// A numeric second part means day then month; otherwise the month name comes first
				// and the day follows.
				day = Integer.parseInt(parts[1]);
				for (i = 0; i < MONTH_NAMES.length; i++) {
					if (MONTH_NAMES[i].toLowerCase().equals(parts[2].toLowerCase())) {
						month = i;
						break;
					}
				}
			} catch (NumberFormatException e) {
				for (i = 0; i < MONTH_NAMES.length; i++) {
					if (MONTH_NAMES[i].toLowerCase().equals(parts[1].toLowerCase())) {
						month = i;
						break;
					}
				}
				day = Integer.parseInt(parts[2]);
			}

			String time[];
			try {
				// If the fourth part is not a number, the time comes before the year.
				year = Integer.parseInt(parts[3]);
				time = StringUtil.split(parts[4], ':');
				
				if (time.length != 3) return 0L;
				
				hour = Integer.parseInt(time[0]);
				minute = Integer.parseInt(time[1]);
				second = Integer.parseInt(time[2]);
			} catch (NumberFormatException e) {
				time = StringUtil.split(parts[3], ':');
				
				if (time.length != 3) return 0L;
				
				hour = Integer.parseInt(time[0]);
				minute = Integer.parseInt(time[1]);
				second = Integer.parseInt(time[2]);
				year = Integer.parseInt(parts[4]);
			}

			// A two-digit year is taken in the current century, unless that is more than 50 years ahead.
			if (year < 100) {
				int now = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(1);
				year += now - now % 100;
				if (year > now + 50) year -= 100;
			}

			int offsetHours = 0;
			int offsetMinutes = 0;
			
			// GMT and UTC mean no offset. Any other zone must be five characters, +hhmm or -hhmm:
			// +0130 becomes 5400000 ms added to the time, and -0130 subtracts it.
			int sign = parts[5].toLowerCase().equals("GMT".toLowerCase())?1:0;
			if (sign != 0 || parts[5].toLowerCase().equals("UTC".toLowerCase()))
			{
				offsetHours = 0;
				offsetMinutes = 0;
			} else {
				if (parts[5].length() != 5) return 0L;
				if (parts[5].charAt(0) == '-')
					sign = 0;
				else
					sign = 1;
				
				offsetHours = Integer.parseInt(parts[5].substring(1, 3));
				offsetMinutes = Integer.parseInt(parts[5].substring(3, 5));
			}
			
			// Calendar constants used: 11 hour of day, 12 minute, 13 second, 1 year, 2 zero-based
			// month, 5 day of month.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			
			calendar.set(11, hour);
			calendar.set(12, minute);
			calendar.set(13, second);
			calendar.set(1, year);
			calendar.set(2, month);
			calendar.set(5, day);
			
			hoursMillis = offsetHours * 60 * 60 * 1000;
			minutesMillis = offsetMinutes * 60 * 1000;

			offset = hoursMillis + minutesMillis;
			if (sign == 0) { offset = -1 * offset; }
			return calendar.getTime().getTime() + offset;
			
		} catch (Exception e) {
			return 0L;
		}
    }	
	
	/**
	 * Reads CR LF lines until an empty line or end of stream. Each line with a colon is stored as
	 * a name and a value, the value losing one leading space, and a later duplicate replaces the
	 * earlier one. Lines without a colon are skipped, and a line cut off by end of stream is
	 * dropped.
	 */
	public static final void parseHeaders(InputStream in, Hashtable headers) throws IOException
	{
		headers.clear();
		
		StringBuffer line = new StringBuffer();
        byte current = (byte)in.read();
		
		if (current == -1) return;
		
		for (; current < 65 && current > 90 && current < 97 && current > 122; current = (byte)in.read());
		
		do
		{
			line.setLength(0);

			boolean hasColon = false;
			int position = 0;
			int colonIndex = 0;
			
			while (current != 13)
			{
				line.append((char)current);
				
				current = (byte)in.read();
				if (current == -1) break;
				
				position++;
				if (!hasColon && current == 58)
				{
					hasColon = true;
					colonIndex = position;
				}
			}
			
			if (current == -1) return;
			
			in.read();
			
			if (line.length() == 0) { return; }
			
			if (hasColon)
			{
				String header = line.toString();
				String name = header.substring(0, colonIndex);
				int valueStart = colonIndex + 1;
				
				if (valueStart < header.length() && header.charAt(valueStart) == ' ') { ++valueStart; }
				
				String value = header.substring(valueStart, header.length());
				
				headers.put(name, value);
			}
			
			current = (byte)in.read();
		}
		while(true);
	}
	
	public static final String stripFragment(String url)
	{
		if (url == null) { return null; }
		
		int pos = url.indexOf('#');
		// A '#' in last place is kept, so "a#" stays as it is while "a#b" becomes "a".
		if (pos > -1 && pos < url.length() - 1) { url = url.substring(0, pos); }
		return url;
	}

	/**
	 * True for a "javascript:" URL, whatever its case; null gives false.
	 */
	public static final boolean isScriptUrl(String url)
	{
		return url != null && url.length() >= 11 && url.substring(0, 11).equalsIgnoreCase("javascript:");
	}
}
