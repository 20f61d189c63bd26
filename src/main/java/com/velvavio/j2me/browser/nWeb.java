/*
 * The MIDlet entry point of the browser, holding app-wide singletons in static fields that other
 * classes read. startApp runs a full start once; after pauseApp has set the paused flag, it routes
 * to resumeApp instead. openStartPage picks the first page: the launch URI, then a content-handler
 * invocation URL, then the home page from settings. openUrl decides whether a URL is handed to the
 * platform instead of the browser. destroyApp saves statistics, cookies and settings, enforces the
 * cache quota and then notifies the platform. Numeric-key getters expose chunk size, font heights
 * and AppState flags and strings to callers.
 */
package com.velvavio.j2me.browser;

import java.util.Hashtable;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Settings;
import unnamed.StringUtil;
import unnamed.ComponentBase;
import unnamed.LocalAppLink;
import unnamed.BrowserStarter;
import unnamed.AppState;
import unnamed.BrowserMenu;
import unnamed.Analytics;
import unnamed.Theme;
import unnamed.ImageScaler;
import unnamed.StatsStore;
import unnamed.HttpExchange;
import unnamed.HistoryStore;
import unnamed.BrowserScreen;
import unnamed.StringTable;
import unnamed.DownloadManager;
import unnamed.CacheCleaner;
import unnamed.TitleBarBrowserScreen;
import unnamed.BrowserCanvas;
import unnamed.TabManager;
import unnamed.LanguageSettings;
import unnamed.FileCache;
import unnamed.DecryptingInputStream;
import unnamed.UrlWhitelist;
import unnamed.Lifecycle;
import unnamed.DeviceInfo;
import unnamed.BrowserSettings;
import unnamed.ByteUtils;
import unnamed.BaseScreen;

public class nWeb extends MIDlet implements Theme
{
	/**
	 * Set by the constructor; getConfigValue, readAppProperty and setChunkSize read through it, so
	 * they work only after construction.
	 */
	static public nWeb instance = null;
	static public Display display = null;
	static public BrowserScreen browserPanel = null;
	static public BrowserCanvas homeScreen = null;
	static public TabManager lifecycleManager = null;
	/**
	 * Written by updateFreeMemory and read by setChunkSize when it derives the chunk size; stays 0
	 * until updateFreeMemory runs.
	 */
	public int freeMemory = 0;
	/**
	 * Written only by setChunkSize and exposed through getIntSetting(0).
	 */
	public int chunkSize = 0;
	/**
	 * Set by pauseApp and cleared by resumeApp; startApp uses it to choose between resuming and a
	 * full start.
	 */
	private static boolean paused = false;
	/**
	 * Last seen microedition.locale; resumeApp compares the current value against it to detect a
	 * change while paused.
	 */
	private static String locale = "en";
	static public int state = 0;
	// the AES key sizes this runtime supports (DecryptingInputStream.probeKeyLength), read at start
	static public int cryptoFlags = 0;
	/**
	 * openStartPage sets it to 2; restart skips openStartPage when it is 1.
	 */
	public int loadState = 0;
	// set when destroyApp starts
	public static boolean destroyed = false;
	/**
	 * Defaults to true, so a platform-initiated destroyApp still runs the cache quota check;
	 * exit(false) turns that check off.
	 */
	private boolean restoreOnExit = true;

	// set when launched as a web application; the menu bar is then not loaded
	public boolean webAppMode = false;

	/**
	 * Parsed lazily from the Velvavio-Configuration property and null until parsed.
	 */
	private static Hashtable appConfig = null;
	private static final Object configLock = new Object();
	/**
	 * Filled by readLaunchUri and compared by isLaunchUri.
	 */
	private static String launchUri = null;

	/**
	 * Returns false until readLaunchUri has stored a non-null value, and for a null argument.
	 */
	public final boolean isLaunchUri(String url) {
		if (url != null && launchUri != null && launchUri.equals(url)) {
			return true;
		} else {
			return false;
		}
	}

	// Returns a value from the Velvavio-Configuration application property,
	// or def when the key is not present.
	public static final String getConfigValue(String key,String def)
	{
		String value = null;

		// The check outside the lock skips locking once parsed; the check inside covers another
		// thread having parsed meanwhile. If the property is absent, appConfig stays null, so the
		// property is read again on every call and def is returned.
		if (appConfig == null)
		{
			// do this only once
			synchronized(configLock) {
				if(appConfig == null)
				{
					String s = instance.getAppProperty("Velvavio-Configuration");
					if (s != null)
					{
						appConfig = StringUtil.parseProperties(s,' ','=');
						value = (String)appConfig.get(key);
					}
				} else {
					value = (String)appConfig.get(key);
				}
			}
		}
		else
		{
			value = (String)appConfig.get(key);
		}

		// A missing key and a missing property both yield def.
		return value==null ? def : value;
	}

	public final String getConfigOrDefault(String key,String def) {
		return getConfigValue(key, def);
	}

	public final String readAppProperty(String key) 
	{
		return instance.getAppProperty(key);
	}

	private static final int INT_CHUNKSIZE = 0;
	private static final int INT_NEWLINELIMIT = 1;
	private static final int INT_COLUMNLIMIT = 2;
	private static final int INT_ANCHORMAX = 3;

	/**
	 * Keys 0 to 3 map to the chunk size and the three font heights; any other key throws
	 * IllegalArgumentException. Keys 1 to 3 read Integers the constructor creates, so they need a
	 * constructed instance.
	 */
	public final int getIntSetting(int key)
	{
		int i = 0;
		if(key == INT_CHUNKSIZE)
		{
			i = chunkSize;
		}
		else if(key == INT_NEWLINELIMIT) 
		{
			i = DeviceInfo.newlineLimit.intValue();
		}
		else if(key == INT_COLUMNLIMIT)
		{
			i = DeviceInfo.columnLimit.intValue();
		}
		else if(key == INT_ANCHORMAX)
		{
			i = DeviceInfo.anchorMax.intValue();
		}
		else
		{
			throw new IllegalArgumentException();
		}
		return i;
	}

	/**
	 * No case handles key 2, so getBoolSetting(2) throws IllegalArgumentException like any other
	 * unknown key.
	 */
	private static final int BOOL_HTTPS_DISABLED = 0;
	private static final int BOOL_LINK_NUMBERING = 1;
	private static final int BOOL_ENCRYPTION_DISABLED = 3;
	
	public final boolean getBoolSetting(int key)
	{
		boolean b = false;
		if(key == BOOL_HTTPS_DISABLED)
		{
			b = AppState.getInstance().httpsDisabled;
		}
		else if(key == BOOL_LINK_NUMBERING)
		{
			b = BrowserScreen.linkNumbering;
		}
		else if(key == BOOL_ENCRYPTION_DISABLED)
		{
			b = AppState.getInstance().encryptionDisabled;
		}
		else
		{
			throw new IllegalArgumentException();
		}
		return b;
	}

	private static final int STR_VERSION = 0;
	private static final int STR_CLIENT_VERSION = 1;
	private static final int STR_LANGUAGE = 2;

	/**
	 * Keys 0 to 2 map to AppState's version, client version and language; other keys throw
	 * IllegalArgumentException.
	 */
	public final String getStringSetting(int key)
	{
		String s = null;
		if(key == STR_CLIENT_VERSION)
		{
			s = AppState.getInstance().clientVersion;
		}
		else if(key == STR_VERSION)
		{
			s = AppState.getInstance().version;
		}
		else if(key == STR_LANGUAGE)
		{
			s = AppState.getInstance().language;
		}
		else
		{
			throw new IllegalArgumentException();
		}
		return s;
	}

	public final String getSystemProperty(String s)
	{
		return System.getProperty(s);
	}
	/**
	 * Stores the instance first so static helpers reading nWeb.instance work from here on.
	 */
	public nWeb()
	{
		instance = this;
		// the heights of the small, medium and large fonts, which requests carry for the server's
		// layout (getIntSetting 1..3)
		DeviceInfo.newlineLimit = new Integer(DeviceInfo.plainSmallFont.getHeight());
		DeviceInfo.columnLimit = new Integer(DeviceInfo.plainMediumFont.getHeight());
		DeviceInfo.anchorMax = new Integer(DeviceInfo.plainLargeFont.getHeight());
	}

	/**
	 * Records whether destroyApp should run the cache quota check, then destroys the app, which
	 * ends in notifyDestroyed.
	 */
	public final void exit(boolean restoreOnExit)
	{
		this.restoreOnExit = restoreOnExit;
		this.destroyApp(true);
	}

	public final static nWeb getInstance()
	{
		return instance;
	}

	/**
	 * Only the exact string "1" in string table entry 0 selects a direct connection; null or any
	 * other value clears it. Runs at start-page time and on every resume.
	 */
	public final void applyNetworkSetting()
	{
		String network = StringTable.getString(0);
		if(null != network && network.compareTo("1") == 0)
		{
			AppState.getInstance().setDirectConnection(true);
		}
		else
		{
			AppState.getInstance().setDirectConnection(false);
		}
	}

	/**
	 * The platform calls this at first launch and again after each pauseApp, so the paused flag
	 * keeps the singletons and the display from being set up twice.
	 */
	public final void startApp()
	{
		if(paused)
		{
			resumeApp();
		}
		else
		{
			display = Display.getDisplay(this);
			// The probed AES key support is stored once for the rest of the run.
			cryptoFlags = DecryptingInputStream.probeKeyLength();

			DownloadManager.getInstance().cleanup();

			browserPanel = BrowserScreen.getInstance();
			homeScreen = BrowserCanvas.getInstance();
			lifecycleManager = TabManager.getInstance();

			// make sure the canvas has a title
			if (homeScreen.getTitle()==null) { homeScreen.setTitle(" "); }
			display.setCurrent(homeScreen);
			StatsStore.getInstance().loadFromStore();

			// The remaining start work runs on its own thread so startApp can return to the
			// platform without waiting for it.
			new Thread(new BrowserStarter()).start();
		}
	}

	/**
	 * Reads the URI the application was launched with.
	 */
	public final String readLaunchUri()
	{
		// Reads a platform-specific system property, which is null where the platform does not
		// define it; the value is cached for isLaunchUri.
		launchUri = System.getProperty("com.nokia.mid.impl.isa.launch_URI");
		return launchUri;
	}

	/**
	 * Disposes every tab and swallows any exception, so destroyApp, which calls it, carries on
	 * regardless.
	 */
	public final void resumeSession()
	{
		try {
			TabManager.getInstance().disposeTabs();
		} catch (Exception e) {
		}
	}

	/**
	 * The component is paused before the browser panel is pushed and its menu and terms pages are
	 * loaded, and only gets focus after the relayout.
	 */
	public final void showMainMenu()
	{
		Lifecycle cl = ComponentBase.INSTANCE.createComponent(280, browserPanel, null, null);
		cl.pause();
		homeScreen.pushWindow(browserPanel);

		browserPanel.setBarVisible(false);
		((TitleBarBrowserScreen) browserPanel).loadMenuPage("/menubarbackexit.html");

		browserPanel.navigator.loadUrl("file://menuterms.html", 2L);

		((BaseScreen) browserPanel).relayout();

		cl.onFocusGained();
	}

	/**
	 * For each analytics key that is enabled, maps a browser setting to a label. For image
	 * quality: setting 25 not "2" gives "none"; otherwise setting 26 of 1 gives "med", 2 gives
	 * "high", and any other integer gives "low". A non-numeric setting 26 throws
	 * NumberFormatException out of this method.
	 */
	public final void syncPreferences()
	{
		if(Analytics.isEnabled("imageQualityST"))
		{
			String s = BrowserSettings.get(25);
			if(!"2".equals(s))
			{
				Analytics.put("imageQualityST","none");
			}
			else
			{
				int imageQualityLevel = Integer.parseInt(BrowserSettings.get(26));
				switch(imageQualityLevel)
				{
					case 1:
					{
						Analytics.put("imageQualityST","med");
						break; 
					}
					case 2:
					{
						Analytics.put("imageQualityST","high");
						break;
					}
					default:
					{
						Analytics.put("imageQualityST","low");
						break;
					}
				}
			}
		}
		
		// Only the exact value "Enabled" counts as accepting; anything else reports "reject".
		if(Analytics.isEnabled("cookiesST"))
		{
			String enableCookies = BrowserSettings.get(6);
			if(enableCookies.equals("Enabled"))
			{
				Analytics.put("cookiesST", "accept");
			}
			else
			{
				Analytics.put("cookiesST", "reject");
			}
		}
		
		if( Analytics.isEnabled("pwdMgrST") )
		{
			String enablePasswordMgr = BrowserSettings.get(86);
			if(enablePasswordMgr.equals("Enabled"))
			{
				Analytics.put("pwdMgrST", "enabled");
			}
			else
			{
				Analytics.put("pwdMgrST", "disabled");
			}
		}
		
		if( Analytics.isEnabled("downloadtoST") )
		{
			// memory card "sdcard" or phone memory "gallery"
			String downloadToStr = BrowserSettings.get(125);
			if(downloadToStr.equals("sdcard"))
			{
				Analytics.put("downloadtoST", "sdcard");
			}
			else
			{
				Analytics.put("downloadtoST", "gallery");
			}
		}
		
		// A null location setting, or one that is neither "Enabled" nor "Disabled", leaves the
		// analytics value untouched.
		if(Analytics.isEnabled( "locationST" ))
		{
			String st = BrowserSettings.get(142);
			if( ( (st != null) && st.equals("Enabled") ) )
			{
				Analytics.put("locationST", "enabled");
			}
			else if( ( (st != null) && st.equals("Disabled") ) )
			{
				Analytics.put("locationST", "disabled");
			}
		}
	}

	public final void updateFreeMemory() 
	{
		// Uses the heap size the runtime has reserved, not its free memory, minus a fixed reserve.
		// Example: a total of 4194304 bytes gives 2801664.
		freeMemory = (int) Runtime.getRuntime().totalMemory() - 1392640;
	}

	/**
	 * Resets the chunk size to the memory-derived value, then opens the start page unless
	 * loadState is 1.
	 */
	public final void restart(boolean histPresent)
	{
		setChunkSize(0);
		if (loadState!=1) {
			openStartPage(histPresent);
		}
	}

	public final void openStartPage(boolean histPresent)
	{
		// Marks the start page as in progress and clears the destroyed flag a previous destroyApp
		// may have left set.
		loadState = 2;
		destroyed = false;

		// Parsed before anything else; only the value 3 chooses the goToPage path in the final
		// branch.
		int mode = Integer.parseInt(BrowserSettings.get(24));

		if(homeScreen == null)
		{
			homeScreen = BrowserCanvas.getInstance();
		}

		try
		{
			String[] vPairs = null;
			// copy over persisted bookmark pairs
			if( (vPairs = ByteUtils.loadBookmarkPairs() ) != null )
			{
				HistoryStore bookmarks = AppState.getInstance().getBookmarks();
				// each pair is stored as value (title) then key (url)
				for(int i = 0; i < vPairs.length; i+=2)
				{
					bookmarks.addEntry(vPairs[i+1], vPairs[i], 0, null,-1, false);
				}
			}
		}
		catch (Exception e)
		{
		}

		Invocation invocation = null;
		String url = null;
		try
		{
			// The content handler is looked up by this class's name; any Throwable, including from
			// a platform without the registry API, leaves url null.
			ContentHandlerServer handler = Registry.getServer(this.getClass().getName());
			if ( handler != null )
			{
				invocation = handler.getRequest(false);
			}
			if ( invocation != null )
			{
				url = invocation.getURL();
			}
		}
		catch (Throwable ex) 
		{
		}

		AppState.getInstance().getStartupData().load();

		String startPageUrl = readLaunchUri();
		// Recorded so resumeApp can detect a change; it also becomes the first language code.
		locale = System.getProperty("microedition.locale");
		LanguageSettings.languageCodes[0] = locale;

		this.applyNetworkSetting();

		String splashUrl = "file://splash.html";

		// "DefaultStartPage" is handled like no launch URI. The webapp test uses indexOf > 0, so
		// the marker at position 0 does not count.
		if (null != startPageUrl && !startPageUrl.equals("DefaultStartPage")) {
			if(startPageUrl.indexOf("type=webapp")>0)
			{
				splashUrl = "file://splash_webapps.html";
				webAppMode = true;
			}
			if(histPresent)
			{
				// With history present, the splash page loads first with its bar hidden, and the
				// real page loads after it.
				browserPanel.navigator.loadUrl(splashUrl + "?bar_visibility=invisible", 2L);
			}
			homeScreen.pushWindow(browserPanel);
			((BaseScreen) browserPanel).relayout();

			// Web application mode skips the menu bar page.
			if ( !webAppMode )
				((TitleBarBrowserScreen) browserPanel).loadMenuPage("/menubar.html");
			browserPanel.navigator.loadUrl(startPageUrl, 0L);
		}
		else if (null != url)
		{
			if(histPresent)
			{
				browserPanel.navigator.loadUrl(splashUrl + "?bar_visibility=invisible", 2L);
			}
			homeScreen.pushWindow(browserPanel);
			((BaseScreen) browserPanel).relayout();

			((TitleBarBrowserScreen) browserPanel).loadMenuPage("/menubar.html");
			browserPanel.navigator.loadUrl(url, 0L);
		}
		else
		{
			((TitleBarBrowserScreen) browserPanel).loadMenuPage("/menubar.html");

			// Mode 3 opens the browser panel through goToPage; every other mode shows the canvas
			// itself.
			if (mode == 3) {
				if(histPresent)
				{
					ComponentBase.INSTANCE.createAndShow(280, browserPanel, null, null);
				}
				homeScreen.pushWindow(browserPanel);
				BrowserScreen.getInstance().goToPage(true,false);
			}
			else
			{
				BrowserCanvas.getInstance().showSelf();
				((BaseScreen) browserPanel).relayout();
			}
		}
	}

	/**
	 * Returns true when the URL was handed to the platform; it returns false for a null or empty
	 * URL, a URL kept in the browser, or a failed platform request.
	 */
	public final boolean openUrl(String url, long type)
	{
		if (url == null) {
			return false;
		}

		boolean openInGallery = false;

		if(url.startsWith("sms:"))
		{
			int index = 0;
			// "?body" becomes ";body"
			if((index = url.indexOf("?body")) > -1)
			{
				url = url.substring(0,index) + ";" + url.substring(index + 1);
			}

			String to;
			if (url.startsWith("sms:;body")) {
				to = url.substring(4); // just the querystring
			} else {
				to = "to=" + url.substring(4);
			}
			String myApp = "localapp://sms/compose?" + to;

			try
			{
				AppState.getInstance().platformRequest(myApp);
			}
			catch (ConnectionNotFoundException e)
			{
			}

			return true;
		}

		// A recognised local-app link replaces the URL and sets openInGallery from its installed
		// flag; getUrl may yield null, which the check below returns false for.
		LocalAppLink u = LocalAppLink.parse(url);
		if (u != null)
		{
			openInGallery = u.installed;
			url = u.getUrl();
		}

		String serverHost = HttpExchange.getServerHost();

		// check if ok to open in app.
		if (!openInGallery && url!=null && !url.startsWith("file://") && !url.startsWith("application://") &&
				!url.startsWith("http://novsaved/") &&
				!url.startsWith("http://"+serverHost+"/novsaved/") &&
				!url.startsWith("https://"+serverHost+"/novsaved/") &&
				!url.startsWith("localapp://")) {
			openInGallery = UrlWhitelist.isWhitelisted(url);
			if (!openInGallery && Settings.getInstance().enabled) {
				openInGallery = Settings.isWhitelisted(url);
			}
		}

		if(url == null || url.length() == 0)
		{
			return false;
		}
		else
		{
			// map internal host aliases onto the server host
			if(url.startsWith("http://novsaved/") ||
				url.startsWith("http://htdocs/") ||
				url.startsWith("http://more/") ||
				url.startsWith("http://jscallback/"))
			{
				StringBuffer sb = new StringBuffer("http://");
				sb.append(serverHost);
				sb.append('/');
				sb.append(url.substring(7));
				url = sb.toString();
			}
			else if(url.startsWith("https://novsaved/") ||
				url.startsWith("https://htdocs/") ||
				url.startsWith("https://more/") ||
				url.startsWith("https://jscallback/"))
			{
				StringBuffer sb = new StringBuffer("https://");
				sb.append(serverHost);
				sb.append('/');
				sb.append(url.substring(8));
				url = sb.toString();
			}

			if (openInGallery)
			{
				try
				{
					StatsStore.getInstance().record((short)10, (short)1);
					String target = url.indexOf("://") < 0 ? "http://" + url : url;
					boolean isBwaSecretUrl = AppState.getInstance().openExternal(target, type);
					// The app exits without the cache quota check when this is its launch URI and
					// the splash page is showing, or when openExternal returned true.
					boolean LAUNCHED_MIDLET_SUCCESSFULLY = isLaunchUri(url) && browserPanel.isSplashPage();
					if (LAUNCHED_MIDLET_SUCCESSFULLY || isBwaSecretUrl)
					{
						nWeb.instance.exit(false);
					}
					return true;
				}
				catch (ConnectionNotFoundException e)
				{
				}
			}
		}
		return false;
	}
	/**
	 * Asks the user before handing content of the given mime type on.
	 * Returns true when a prompt was shown.
	 */
	public final boolean promptPermission(String location, String encType, String mimeType, boolean relativeUrl, boolean button)
	{
		DownloadManager dm = DownloadManager.getInstance();

		if (mimeType != null)
		{
			if(BrowserSettings.get(139).equals("NO"))
			{
				StatsStore.getInstance().record((short)52, (short)5);

				ComponentBase.INSTANCE.setFormattedText(888, BrowserScreen.getInstance(), null, null, 1, new Object[]{location, encType, mimeType, new Boolean(relativeUrl), new Boolean(button)});
				return true;
			}
			else if (dm.hasActiveDownloads())
			{
				if(BrowserSettings.get(140).equals("YES") ||
					BrowserSettings.get(140).equals("ALWAYSYES") )
				{
					dm.cleanup();
					if(BrowserSettings.get(139).equals("YES"))
					{
						BrowserSettings.set(139, "NO");
					}
					if(BrowserSettings.get(140).equals("YES"))
					{
						BrowserSettings.set(140, "NO");
					}
				}
				else
				{
					StatsStore.getInstance().record((short)52, (short)4);

					ComponentBase.INSTANCE.setFormattedText(889, BrowserScreen.getInstance(), null, null, 1, new Object[]{location, encType, mimeType, new Boolean(relativeUrl), new Boolean(button)});
					return true;
				}
			}
			else if (BrowserSettings.get(139).equals("YES"))
			{
				BrowserSettings.set(139, "NO");
			}
		}
		return false;
	}


	/**
	 * The singletons are fetched if startApp has not yet filled them; all tabs are stopped, and
	 * the paused flag sends the next startApp to resumeApp.
	 */
	public final void pauseApp()
	{
		if(browserPanel == null)
		{
			browserPanel = BrowserScreen.getInstance();
		}

		if (lifecycleManager == null)
		{
			lifecycleManager = TabManager.getInstance();
		}

		lifecycleManager.stopAllTabs();
		paused = true;
    }

    /**
     * Called through startApp after a pause; a changed locale clears the string cache and resets
     * the first language slot to fixed English values, stored in setting 20.
     */
    public final void resumeApp()
	{
		paused = false;

		String newLocale = System.getProperty("microedition.locale");
		if(!newLocale.equals(locale))
		{
			// the locale changed while paused: reset the string table and language settings
			locale = newLocale;
			StringTable.clearCache();
			LanguageSettings.languageCodes[0] = locale;
			LanguageSettings.languageNames[0] = "English";
			LanguageSettings.textDirections[0] = "LTR";
			LanguageSettings.unicodeRanges[0] = "[0020-00FF]";
			BrowserSettings.set(20, LanguageSettings.languageCodes[0], true);
		}

		this.applyNetworkSetting();
    }

    /**
     * Statistics are saved first and outside the try blocks. The inner catch lets the string cache
     * clearing and notifyDestroyed still run after a failure in the saving steps, and the outer
     * catch swallows anything else.
     */
    public final void destroyApp(boolean unconditional)
	{
		StatsStore.getInstance().saveToStore();

		synchronized(this)
		{
			destroyed = true;
		}

		try {
		if(homeScreen == null)
		{
			homeScreen = BrowserCanvas.getInstance();
		}
		homeScreen.stopUpdateThread();

		DownloadManager.getInstance().cleanup();

		try
		{
			CacheCleaner.getInstance().flush();
			HttpExchange.saveCookies();
			instance.resumeSession();

			if (BrowserSettings.hasChanges())
			{
				BrowserSettings.save();
			}

			if (restoreOnExit) {
				// Setting 120 is the quota; with a quota of 500000, a cache of 500000 or more is
				// cleared, after a BrowserMenu is paused and pending repaints are served.
				long quota = Integer.parseInt(BrowserSettings.get(120));
				FileCache fc = FileCache.getInstance();
				long cacheSize = fc.getSize();

				if (cacheSize >= quota)
				{
					new BrowserMenu(411, (TitleBarBrowserScreen)((BaseScreen)browserPanel).getParentScreen(), -1, null, null).pause();
					BrowserCanvas.getInstance().serviceRepaints();

					FileCache.getInstance().clear("All");
				}
			}

			if( (browserPanel != null) && (((BaseScreen)browserPanel).document != null) )
			{
				((BaseScreen)browserPanel).document.dispose();
			}

			DownloadManager.pauseAll();

			try
			{
				// only on devices that provide this class
				Class.forName("com.nokia.mid.s40.io.LocalMessageProtocolConnection");
				ImageScaler.clearOutputDirectory();
			}
			catch ( ClassNotFoundException cnfe )
			{
			}
		}
		catch (Exception exception)
		{
		}
		StringTable.clearCache();
		notifyDestroyed();		
		}
		catch(Throwable exception) {
		}
    }

	/**
	 * Sets the maximum number of chars for an HTML chunk. A value of zero or
	 * less derives it from the measured memory and the Velvavio-Chunk-Scale and
	 * Velvavio-Chunk-ID application properties.
	 */
	public final void setChunkSize(int type)
	{
		if(type <= 0)
		{
			chunkSize = (freeMemory/1024) - 125;

			int imageScale = StringUtil.parseInt(((MIDlet)nWeb.instance).getAppProperty("Velvavio-Chunk-Scale"), 100);
			// scale only when no chunk id is configured
			boolean noScaling = StringUtil.parseInt(((MIDlet)nWeb.instance).getAppProperty("Velvavio-Chunk-ID"), 0x0000) == 0x0000;
			if (noScaling) {
				chunkSize *= imageScale;
				chunkSize /= 100;
			}
		}
		else
		{
			chunkSize = type;
		}
	}

}
