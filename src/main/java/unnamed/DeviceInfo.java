/*
 * Wraps an LCDUI Font together with the face, style and size it was requested with, and builds the
 * application's shared fonts once during class initialization. Each of the application properties
 * DV-Font-Small, DV-Font-Medium and DV-Font-Large holds a size keyword before a comma and a pixel
 * height after it. The static blocks run in textual order: they read the heights into tables, pack
 * the keywords into sizeConfig, and then pick one font per size slot. When the platform reports
 * custom font sizes, fonts come from DirectUtils at a table height; otherwise they come from
 * Font.getFont. The drawing methods set the wrapped font on the Graphics and restore the caller's
 * font afterwards.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.velvavio.j2me.browser.nWeb;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class DeviceInfo
{
	/**
	 * Decides whether createCustomFont builds DirectUtils pixel-height fonts or plain MIDP
	 * size-constant fonts.
	 */
	public static final boolean customSizeEnabled;
	/**
	 * Pixel heights in slots 0, 1 and 2 (small, medium, large), as getSizeTableEntry maps them;
	 * they default to 10, 16 and 20 when the matching property gives no number.
	 */
	private static final short[] hhFontSizes;
	private static final short[] dvFontSizes;
	/**
	 * Returns the number after the comma, so a property of "medium, 18" gives 18; a missing
	 * property, or one with no comma, yields defaultValue. A non-numeric second part makes
	 * Short.parseShort throw, and because this runs from a static block, DeviceInfo then fails to
	 * initialize.
	 */
	private static final short getFontSizeProperty(String key, int defaultValue)
	{
		// nWeb.instance must already be set when DeviceInfo is first initialized, since this is
		// reached from the static block.
		final MIDlet midlet = nWeb.instance;
		final String prop;
		final String[] arr;
		
		prop = midlet.getAppProperty(key);
		arr = parseAppProperty(prop);
		
		if(arr != null && arr.length >= 2)
		{
			return Short.parseShort(arr[1]);
		}
		
		return (short) defaultValue;
	}
	
	/**
	 * Splits at the first comma only and trims both halves, so "a, b, c" gives ["a", "b, c"]. Text
	 * without a comma comes back untrimmed as a one-element array, and null or empty input gives
	 * null.
	 */
	private static final String[] parseAppProperty(String val)
	{
		if(val == null || val.length() == 0)
		{
			return null;
		}
		int comma;
		
		comma = val.indexOf(',');
		
		if(comma == -1)
		{
			return new String[]{ val };
		}
		
		String[] arr = new String[2];
		arr[0] = val.substring(0, comma).trim();
		arr[1] = val.substring(comma + 1).trim();
		
		return arr;
	}
	/**
	 * Must run before the block that creates customFont, because createCustomFont reads
	 * customSizeEnabled and dvFontSizes.
	 */
	static
	{
		customSizeEnabled = "true".equalsIgnoreCase(System.getProperty("com.nokia.mid.ui.customfontsize"));
		hhFontSizes = new short[] 
				{
				getFontSizeProperty("HH-Font-Small", 10),
				getFontSizeProperty("HH-Font-Medium", 16),
				getFontSizeProperty("HH-Font-Large", 20)
				};
		dvFontSizes = new short[] 
				{
				getFontSizeProperty("DV-Font-Small", 10),
				getFontSizeProperty("DV-Font-Medium", 16),
				getFontSizeProperty("DV-Font-Large", 20)
				};
	}
	
	/**
	 * styleBits 1 marks a Font.getFont font, whose size is a MIDP size constant; custom is false,
	 * so deriveFont keeps using this factory.
	 */
	public static final DeviceInfo createFont(int face, int style, int size)
	{
		return new DeviceInfo(face, style, size, (byte) 1, false, Font.getFont(face, style, size));
	}
	
	/**
	 * With custom sizes on, size is still a MIDP constant, but it is turned into a DV table
	 * height: Font.SIZE_LARGE (16) picks dvFontSizes[2], which is 20 by default. custom is true on
	 * both paths, so derived fonts come back here.
	 */
	public static final DeviceInfo createCustomFont(int face, int style, int size)
	{
		if(customSizeEnabled)
		{
			return new DeviceInfo(face, style, size, (byte) 2, true, DirectUtils.getFont(face, style, getSizeTableEntry(size, true)));
		}
		return new DeviceInfo(face, style, size, (byte) 1, true, Font.getFont(face, style, size));
	}
	
	/**
	 * Maps MIDP size constants to table slots: SIZE_SMALL (8) to 0, SIZE_LARGE (16) to 2, and
	 * anything else, SIZE_MEDIUM (0) included, to 1.
	 */
	public static final short getSizeTableEntry(int size, boolean dv)
	{
		int i = 1;
		if(size == 8)
		{
			i = 0;
		}
		else if(size == 16)
		{
			i = 2;
		}
		if(dv)
		{
			return dvFontSizes[i];
		}
		return hhFontSizes[i];
	}
	
	private static final DeviceInfo defaultFont;
	private static final DeviceInfo customFont;
	public static final DeviceInfo rainbowFont;
	private final int face;
	public int styleFlags;
	public int size;
	/**
	 * 1 for Font.getFont, 2 for DirectUtils; when it is 3, deriveFont returns this unchanged.
	 */
	public final byte styleBits;
	private final boolean custom;
	public Font font;
	public static final boolean boldDisabled;
	public static final boolean italicDisabled;
	public static final boolean smallFontDisabled;
	public static DeviceInfo plainSmallFont;
	public static DeviceInfo plainMediumFont;
	public static DeviceInfo plainLargeFont;
	public static DeviceInfo italicFont, smallFontSet, mediumFontSet, largeFontSet;
	/**
	 * Text limits that nWeb.getIntSetting reports; nothing in the application sets them.
	 */
	public static Integer newlineLimit, columnLimit, anchorMax;
	
	static
	{
		// Size 0 is Font.SIZE_MEDIUM, so defaultFont is the medium system font; customFont asks
		// for SIZE_SMALL (8) and so takes the DV-Font-Small height.
		defaultFont = createFont(0, 0, 0);
		customFont = createCustomFont(0, 0, 8);
		rainbowFont = new RainbowFont(0, 0, 8, 2, 4);
		// Each flag is set only by the exact lowercase string "true"; the empty default leaves it
		// false.
		boldDisabled = nWeb.getConfigValue("disableBold", "").equals("true");
		italicDisabled = nWeb.getConfigValue("disableItalic", "").equals("true");
		smallFontDisabled = nWeb.getConfigValue("disableSmallFont", "").equals("true");
	}
	
	public DeviceInfo(int face, int styleFlags, int size, byte styleBits, boolean custom, Font font)
	{
		this.face = face;
		this.styleFlags = styleFlags;
		this.size = size;
		this.styleBits = styleBits;
		this.custom = custom;
		this.font = font;
	}
	
	/**
	 * Returns this when neither style nor size changes; otherwise it builds a new, uncached font
	 * through the same factory. For example, a plain medium font asked for (STYLE_BOLD,
	 * SIZE_MEDIUM) yields a new bold font.
	 */
	public final DeviceInfo deriveFont(int newStyle, int newSize)
	{
		if((newStyle != styleFlags || newSize != size) && styleBits != 3)
		{
			if(custom)
			{
				return createCustomFont(face, newStyle, newSize);
			}
			return createFont(face, newStyle, newSize);
		}
		return this;
	}
	
	/**
	 * A single character is measured with charWidth; longer runs are copied into a String for
	 * stringWidth, so a length of 0 measures an empty string.
	 */
	public int charsWidth(char[] chars, int offset, int length)
	{
int i = 0;
		
		if (length == 1)
			i = font.charWidth(chars[offset]);
		else
			i = font.stringWidth(new String(chars, offset, length));
		
		return i;
	}
	
	public int charWidth(char ch)
	{
	return font.charWidth(ch);
	}
	
	public int stringWidth(String text)
	{
	return font.stringWidth(text);
	}
	public int substringWidth(String text, int offset, int length)
	{
		return font.substringWidth(text, offset, length);
	}
	
	public int getBaseline()
	{
		return font.getBaselinePosition();
	}
	
	public int getHeight()
	{
		return font.getHeight();
	}
	public final void drawString2(Graphics g, String text, int x, int y, int anchor)
	{
		drawSubstring(g, text, 0, text.length(), x, y, anchor);
	}

	
	/**
	 * Null or empty text, or a length under 1, returns without touching the Graphics; otherwise
	 * the caller's font is put back after drawing.
	 */
	public void drawSubstring(Graphics g, String text, int offset, int length, int x, int y, int anchor)
	{		
		if((text == null) || (text.length() == 0) || (length < 1))
			return;
		
		Font fontOriginal = g.getFont();
	g.setFont(font);
		g.drawSubstring(text, offset, length, x, y, anchor);
		g.setFont(fontOriginal);
	}
	
	public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor)
	{		
		if((chars == null) || (chars.length == 0) || (length < 1))
			return;
		
		Font fontOriginal = g.getFont();
	g.setFont(font);
		g.drawChars(chars, offset, length, x, y, anchor);
		g.setFont(fontOriginal);
	}
	
	public void drawCharsAtBaseline(Graphics g, char[] chars, int offset, int length, int x, int y)
	{
		// 68 is Graphics.BASELINE | Graphics.LEFT (64 + 4), and adding the baseline offset makes y
		// the top of the line: with y 10 and a baseline of 12, the baseline is drawn at 22.
		drawChars(g, chars, offset, length, x, y + font.getBaselinePosition(), 68);
	}
	
	public void drawChar(Graphics g, char ch, int x, int y, int anchor)
	{
		// A space draws nothing and leaves the Graphics font as it was.
		if(ch == ' ')
		{
			return;
		}
		Font fontOriginal =	g.getFont();
		g.setFont(font);
		g.drawChar(ch, x, y, anchor);
		g.setFont(fontOriginal);
	}
	
	
	// one nibble per size slot (small, medium, large): 1 small, 2 medium, 4 large, 8 custom
	private static int sizeConfig;
	
	/**
	 * A null or unrecognised value leaves sizeConfig unchanged. A keyword clears its slot's nibble
	 * and sets it: from 0x421, index 1 with "large" masks to 0x401 and ORs in 0x40, giving 0x441.
	 * Any index outside 0 to 2 ORs the code into the low nibble without clearing it.
	 */
	private static final void setSizeConfig(int index, String value)
	{
		if(value == null)
		{
			return;
		}
		int temp;
		
		temp = 0;
		
		if(value.equals("small"))
		{
			temp = 1;
		}
		else if(value.equals("medium"))
		{
			temp = 2;
		}
		else if(value.equals("large"))
		{
			temp = 4;
		}
		else if(value.equals("custom"))
		{
			temp = 8;
		}
		
		if(temp == 0)
		{
			return;
		}
		
		if(index == 0)
		{
			sizeConfig &= 0xff0;
		}
		else if(index == 1)
		{
			sizeConfig &= 0xf0f;
			temp <<= 4;
		}
		else if(index == 2)
		{
			sizeConfig &= 0xff;
			temp <<= 8;
		}
		sizeConfig |= temp;
	}
	
	/**
	 * Any index other than 1 or 2 reads the small slot.
	 */
	public static final int getSizeConfig(int index)
	{
		if(index == 2)
		{
			return (sizeConfig & 0xf00) >> 8;
		}
		else if(index == 1)
		{
			return (sizeConfig & 0xf0) >> 4;
		}
		return sizeConfig & 0xf;
	}
	
	static
	{
		// 0x421 starts the small, medium and large slots as small, medium and large; only the text
		// before each property's comma can change them.
		sizeConfig = 0x421;
		{
			String val;
			
			val = getAppPropertyValue("DV-Font-Small");
			setSizeConfig(0, val);
			val = getAppPropertyValue("DV-Font-Medium");
			setSizeConfig(1, val);
			val = getAppPropertyValue("DV-Font-Large");
			setSizeConfig(2, val);
		}
	}
	
	/**
	 * Up to 10 selects the small set, 11 to 16 the medium set, and anything above 16 the large
	 * set; a nonzero style goes through withStyle, which may build a new font on each call.
	 */
	public static final DeviceInfo getDefaultFontBySize(int size, int style)
	{
		if(size <= 10)
		{
			if(style != 0)
			{
				return withStyle(smallFontSet, style);
			}
			return smallFontSet;
		}
		else if(size <= 16)
		{
			if(style != 0)
			{
				return withStyle(mediumFontSet, style);
			}
			return mediumFontSet;
		}
		else
		{
			if(style != 0)
			{
				return withStyle(largeFontSet, style);
			}
			return largeFontSet;
		}
	}
	
	/**
	 * Uses the same buckets as getDefaultFontBySize, but over the Font.getFont plain fonts, which
	 * ignore sizeConfig.
	 */
	public static final DeviceInfo getPlainFontBySize(int size, int style)
	{
		if(size <= 10)
		{
			if(style != 0)
			{
				return withStyle(plainSmallFont, style);
			}
			return plainSmallFont;
		}
		else if(size <= 16)
		{
			if(style != 0)
			{
				return withStyle(plainMediumFont, style);
			}
			return plainMediumFont;
		}
		else
		{
			if(style != 0)
			{
				return withStyle(plainLargeFont, style);
			}
			return plainLargeFont;
		}
	}
	
	/**
	 * A disabled bold or italic is dropped only when style is exactly that single flag, so bold
	 * plus italic (3) passes through. The style is ORed onto the font's own flags, so styles only
	 * add: STYLE_ITALIC on a bold font asks for 3.
	 */
	public static final DeviceInfo withStyle(DeviceInfo font, int style)
	{
		if((boldDisabled && style == Font.STYLE_BOLD) ||
				(italicDisabled && style == Font.STYLE_ITALIC))
		{
			style = Font.STYLE_PLAIN;
		}
		
		int size = font.size;
		if(smallFontDisabled && size == Font.SIZE_SMALL)
		{
			size = Font.SIZE_MEDIUM;
		}
		return font.deriveFont(font.styleFlags | style, size);
	}

	public static final DeviceInfo getCustomFont()
	{
		return customFont;
	}

	public static final DeviceInfo getDefaultFont()
	{
		return defaultFont;
	}
	
	public static final DeviceInfo getPlainSmallFont()
	{
		return plainSmallFont;
	}

	public static final DeviceInfo getPlainMediumFont()
	{
		return plainMediumFont;
	}

	public static final DeviceInfo getPlainLargeFont()
	{
		return plainLargeFont;
	}

	/**
	 * Returns the trimmed text before the first comma, so "large, 22" gives "large". With no comma
	 * the whole value comes back untrimmed; a missing property gives null, which setSizeConfig
	 * ignores.
	 */
	public static final String getAppPropertyValue(String key)
	{
		final MIDlet midlet = nWeb.instance;
		final String prop;
		final int comma;
		
		prop = midlet.getAppProperty(key);
		if(prop == null)
		{
			return null;
		}
		comma = prop.indexOf(',');
		
		if(comma == -1)
		{
			return prop;
		}
		return prop.substring(0, comma).trim();
	}
	
	/**
	 * Depends on the disable flags and on sizeConfig, both set by the earlier static blocks.
	 */
	static
	{
		// A disabled style becomes 0 (plain) and a disabled small size becomes SIZE_MEDIUM, so the
		// fonts below fall back rather than being skipped.
		int style_bold = boldDisabled ? 0 : Font.STYLE_BOLD;
		int style_italic = italicDisabled ? 0 : Font.STYLE_ITALIC;
		int plain_small = smallFontDisabled ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
		plainSmallFont = createFont(0, 0, plain_small);
		plainMediumFont = createFont(0, 0, Font.SIZE_MEDIUM);
		plainLargeFont = createFont(0, 0, Font.SIZE_LARGE);
		// the remaining style combinations are created but not kept
		createFont(0, style_bold, plain_small);
		italicFont = createFont(0, style_italic, plain_small);
		createFont(0, style_bold, Font.SIZE_MEDIUM);
		createFont(0, style_bold, Font.SIZE_LARGE);
		createFont(0, 3, plain_small);
		
		int style_bold_italic = 0;
		if(!boldDisabled)
		{
			style_bold_italic = Font.STYLE_BOLD;
		}
		if(!italicDisabled)
		{
			style_bold_italic |= Font.STYLE_ITALIC;
		}
		
		// The slot keyword picks the MIDP size passed to createCustomFont, and so which DV height
		// is used. With DV-Font-Small set to "large, 12" and no DV-Font-Large property, the small
		// set is built at SIZE_LARGE and, with custom sizes on, gets dvFontSizes[2], which is 20,
		// not 12; code 1 or any other code keeps SIZE_SMALL.
		int smallConfig = getSizeConfig(0);
		int size_small = Font.SIZE_SMALL;
		// Code 8 reuses customFont, whose height with custom sizes on is the DV-Font-Small number,
		// whichever slot asks for it.
		if (smallConfig == 8)
		{
			smallFontSet = getCustomFont();
		}
		else if (smallConfig == 4)
		{
			size_small = Font.SIZE_LARGE;
		}
		else if (smallConfig == 2)
		{
			size_small = Font.SIZE_MEDIUM;
		}
		if (smallConfig != 8)
			{
				smallFontSet = createCustomFont(0, 0, size_small);
				createCustomFont(0, style_bold, size_small);
				createCustomFont(0, style_italic, size_small);
				createCustomFont(0, style_bold_italic, size_small);
			}
		
		// Same selection for the medium slot; an unmatched code keeps SIZE_MEDIUM.
		int mediumConfig = getSizeConfig(1);
		int size_medium = Font.SIZE_MEDIUM;
		if (mediumConfig == 8)
		{
			mediumFontSet = getCustomFont();
		}
		else if (mediumConfig == 4)
		{
			size_medium = Font.SIZE_LARGE;
		}
		else if (mediumConfig == 1)
		{
			size_medium = Font.SIZE_SMALL;
		}
		if (mediumConfig != 8)
			{
				mediumFontSet = createCustomFont(0, 0, size_medium);
				createCustomFont(0, style_bold, size_medium);
				createCustomFont(0, style_italic, size_medium);
				createCustomFont(0, style_bold_italic, size_medium);
			}
		
		// Same selection for the large slot; an unmatched code keeps SIZE_LARGE.
		int largeConfig = getSizeConfig(2);
		int size_large = Font.SIZE_LARGE;
		if (largeConfig == 8)
		{
			largeFontSet = getCustomFont();
		}
		else if (largeConfig == 1)
		{
			size_large = Font.SIZE_SMALL;
		}
		else if (largeConfig == 2)
		{
			size_large = Font.SIZE_MEDIUM;
		}
		if (largeConfig != 8)
			{
				largeFontSet = createCustomFont(0, 0, size_large);
				createCustomFont(0, style_bold, size_large);
				createCustomFont(0, style_italic, size_large);
				createCustomFont(0, style_bold_italic, size_large);
			}

		}
}
