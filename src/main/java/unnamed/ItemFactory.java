/*
 * Builds link items, each drawn with either the shared icon image or the current background image,
 * and reads or sets their font, text and layout. init picks the background before handing every
 * argument to the base class.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Ticker;

public final class ItemFactory extends BaseItemFactory
{
	/**
	 * Shared across all instances and kept between init calls, so a null backgroundName reuses the
	 * last background.
	 */
	public static Image currentBackground = null;
	public static final Image glassImage = ImageUtil.loadImage("glass.png");
	public static final Image iconImage = ImageUtil.loadImage("icon.png");
	
	public final void init(String strings[], Image images[], int index, int flags, String backgroundName, String title, CommandListener commandListener, Command commands[], Ticker ticker, String text, Item items[])
	{
		if (backgroundName != null)
		{
			currentBackground = ImageUtil.loadImage(backgroundName);
		}
		
		// If no background has been loaded, or the named one came back null, the glass image is
		// used.
		if (currentBackground == null)
		{
			currentBackground = glassImage;
		}
		
		super.init(strings, images, index, flags, backgroundName, title, commandListener, commands, ticker, text, items);
	}
	
	
	public final boolean isImageItem(Item item)
	{
		if (item instanceof LinkItem) return true;
		
		return false;
	}
	
	public final Item getItem(String text, boolean useIcon)
	{
		Item item = null;
		
		// Null or empty text yields no item, and the setters and getItemText below accept that
		// null.
		if (text != null && text.length() > 0)
		{
			item = createItem(text, useIcon);
		}
		
		return item;
	}

	
	// Переопределить данные методы для настройки внешнего вида ссылок и текста
	
	public final void setItemFont(Item item, Font font)
	{
		// The cast expects an item made by createItem.
		if(null != item)
		{
			((LinkItem)item).setFont(font);
		}
	}

	public final String getItemText(Item item)
	{
		String text = null;
		
		if(null != item)
		{
			text = ((LinkItem)item).text;
		}
		
		return text;
	}	

	public final void setItemLayout(Item item, int layout)
	{		
		if(null != item)
		{
			super.setItemLayout(item, layout);
		}
	}	
	
	// Переопределить данный метод для настройки внешнего вида ссылок
	public final Item createItem(String text, boolean useIcon)
	{
		Image image = useIcon?iconImage:currentBackground;
		
		return new LinkItem(image, text, this);
	}
}
