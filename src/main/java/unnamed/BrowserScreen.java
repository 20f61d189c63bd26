/*
 * Runs the browser's main page screen as one shared instance: it draws the page with a 35-pixel
 * url bar page and a small status box of icons, spinner and percent text, and turns key, pointer,
 * menu and dialog input into loads, history and bookmark changes. A BrowserController bound by
 * setController raises numbered events that onEvent routes into load start, stop and failure
 * handling, the spinner timer and the progress counters; most routes act only when the event comes
 * from the bound controller. Soft keys, the url field, its buttons and the progress image are
 * driven by queuing short script strings on the url bar, toolbar or menu page rather than by
 * drawing. Progress lives in fields shared between timer threads and the paint path: beginProgress
 * resets them, setProgressTotal, setProgressMax and addProgress feed them, computeProgressWidth
 * and paintProgressBar read them, and endProgress drops the bar half a second after completion.
 */
package unnamed;

import com.nokia.mid.impl.jms.core.Launcher;
import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class BrowserScreen extends TitleBarBrowserScreen
    implements PageListener, CommandListener, NavigatorListener, DownloadListener 
{
	/**
	 * Last address or search text entered through navigateTo; onPageReady attaches the page icon
	 * to the typed-url entry stored under this text.
	 */
	public String typedUrl = null;

	/**
	 * Single shared screen, created lazily by getInstance; the constructor is private.
	 */
	private static BrowserScreen instance;

	/**
	 * Controller set by setController; onEvent compares each incoming controller with it to decide
	 * which events change this screen.
	 */
	public BrowserController navigator;

	/**
	 * Request state of the bound controller; the is- and get- accessors near the end read its
	 * fields and fall back to false, null or -1 when it is unset.
	 */
	public StateDispatcher pageState;

	/**
	 * Request from the last showUrl call; onPageLoaded reads its option bits to decide whether to
	 * restore the viewport, then clears it.
	 */
	public HttpRequest pendingRequest = null;

	/**
	 * Mirrors whether the progress image on the url bar page carries the shown class;
	 * setProgressShown rewrites classes only when this changes.
	 */
	private boolean progressShown = false;

	/**
	 * Left and top of the status box as last laid out by paintProgressBar; paintBar and repaintBar
	 * repaint the 20-pixel-high region starting here.
	 */
	public int barX = 0, barY = 0;

	/**
	 * Total status box width from the last paint, zero when nothing was drawn, which makes
	 * paintBar and repaintBar do nothing.
	 */
	private int barWidth = 0;
	/**
	 * X positions of the status box items, computed in left-to-right terms; the draw methods
	 * mirror them for right-to-left layouts.
	 */
	private int downloadIconX = 0;
	private int percentX = 0;
	private int bookmarkX = 0;
	private int spinnerX = 0;

	/**
	 * Measured item widths, kept from the last paint in which each item was present.
	 */
	private int downloadIconWidth = 0;
	private int percentWidth = 0;
	private int bookmarkWidth = 0;
	private int spinnerWidth = 0;

	private Image downloadImage = ImageUtil.loadImage("activeDownload.png");

	/**
	 * Refreshed from DownloadManager in repaintRegion before each repaint, so the status box picks
	 * up downloads without a separate notification.
	 */
	private boolean downloadActive = false;

	/**
	 * Two spinner frames; the animation timer alternates them and rotates the pair after each full
	 * cycle.
	 */
	private static Image[] spinnerFrames = {
			ImageUtil.loadImage("webapp_spinner_frame1.png"),
			ImageUtil.loadImage("webapp_spinner_frame2.png") };

	private int spinnerFrame = 0;
	/**
	 * Transform passed to drawRegion; it cycles 0, 5, 3, 6, which in the MIDP Sprite transform
	 * constants mean no rotation, then 90, 180 and 270 degrees.
	 */
	private int spinnerOffset = 0;

	// font used for the progress text
	public DeviceInfo font = null;

	/**
	 * Percent string last formatted by paintProgressBar; beginProgress resets it to empty.
	 */
	public String percentText = null;

	public int textOffsetY = 0;
	/**
	 * Timer started by startBlink; null when no blink runs, which is how startBlink avoids
	 * starting a second one.
	 */
	private Timer blinkTimer = null;
	private int blinkTicks = 0;
	/**
	 * True while a load is being reported; setProgressPercent stores a new percent only while it
	 * is set, and startBlink clears it about a second after starting.
	 */
	public boolean loading = false;

	/**
	 * Chooses between the secure and insecure icon in drawBookmarkIcon.
	 */
	public static boolean darkTheme = true;

	// read by nWeb's BOOL_LINK_NUMBERING query
	public static boolean linkNumbering = false;

	/**
	 * Page component holding the url bar; built once by createUrlBar and painted by paintUrlBar
	 * only while urlBarShown is true.
	 */
	private DownloadHistory urlBar;
	/**
	 * Set by handleKey commands 94 and 95; while true, the status box is placed below the url bar.
	 */
	private boolean urlBarShown = false;

	/**
	 * Toggled by menu command 1001; it starts true, so the first toggle hides the page view and
	 * the next shows it again.
	 */
	private boolean paused = true;

	/**
	 * Dialog opened by openUrlInput; commandAction ignores commands while it is null and clears it
	 * after handling one.
	 */
	public ItemFactory inputDialog;

	/**
	 * True from beginProgress until half a second after endProgress; it keeps a second begin from
	 * resetting a running bar.
	 */
	private boolean progressActive = false;

	/**
	 * Set by endProgress so computeProgressWidth fills the last phase before the bar is dropped.
	 */
	private boolean progressComplete = false;

	/**
	 * Item count for the last bar phase, with progressDone below; addProgress keeps progressDone
	 * at or below this.
	 */
	private int progressTotal = 0;

	private int progressDone = 0;

	/**
	 * When true the main phase is drawn full instead of scaled by progressPercent / progressMax.
	 */
	private boolean progressIndeterminate = false;

	private int progressPercent = 0;

	/**
	 * Denominator for progressPercent; setProgressMax never leaves it zero.
	 */
	private int progressMax = 0;

	/**
	 * Whether the bar has a separate last phase; when false the main phase gets 13 more percent of
	 * the width.
	 */
	private boolean multiPhase = true;

	/**
	 * Set and cleared by onEvent on load start, end and failure; several methods leave the chrome
	 * alone while it is set.
	 */
	private boolean pageLoading = false;

	/**
	 * True while the animation timer from startProgress runs; onMenuShown uses it to choose blank
	 * or stop soft keys.
	 */
	private boolean spinnerVisible = false;

	/**
	 * Timer driving the frame counter and spinner; replaced by each startProgress and cancelled by
	 * stopProgress, both under animationLock.
	 */
	private Timer animationTimer = null;

	/**
	 * Empty array used only as the monitor that serialises starting and stopping the animation
	 * timer.
	 */
	private int[] animationLock = new int[0];

	/**
	 * Set by onPageLoaded and consumed by the next onPageReady, so history and icons are recorded
	 * once per loaded page.
	 */
	private boolean pendingRefresh = false;

	static {
		new Boolean(true);
		new Boolean(false);
	}

	/**
	 * Lazily creates the screen, checking again inside the class lock so two threads racing on the
	 * first call build only one instance.
	 */
	public static final BrowserScreen getInstance() {
		if (instance == null) {
			synchronized (BrowserScreen.class) {
				if (instance == null) {
					instance = new BrowserScreen();
				}
			}
		}

		return instance;
	}

	/**
	 * Handles OK and Close from the address dialog. OK with non-empty text navigates and closes
	 * dialogs only when navigateTo reports success, which it does not when the search-engine
	 * selector is shown instead; empty text or Close returns to the canvas.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (inputDialog != null) {
			AppState state = AppState.getInstance();

			if (command == state.closeCommand) {
				BrowserCanvas.getInstance().showSelf();
			} else if (command == state.okCommand) {
				String text;

				if ((text = ((TextField) ((Form) displayable).get(0)).getString()) != null
						&& text.length() != 0) {
					if (navigateTo(false, text)) {
						closeDialogs();
					}
				} else {
					BrowserCanvas.getInstance().showSelf();
				}
			}

			// Cleared for every command, so a later command with no dialog open is ignored.
			inputDialog = null;
		}
	}

	/**
	 * Runs a page action on the given node, or else on the active field of the toolbar page when
	 * the toolbar is the current host, otherwise of the document. Actions 4, 5 and 11, and 3 on a
	 * node without a link, go to submitEvent; 2 goes to the controller; 8 opens the link
	 * externally; 3, 6, 9, 10 and 12 otherwise fall to the superclass; any other action is
	 * swallowed.
	 */
	public final boolean handleAction(int action, HtmlNode item) {
		try {
			HtmlNode target;

			if (toolbarHost == toolbar && null != toolbar) {
				target = item != null ? item : ((PageComponent) toolbar).page.getActiveField();
			} else {
				target = item != null ? item : document.getActiveField();
			}

			if (action == 4 || action == 5 || action == 11
					|| action == 3 && target != null && target.getHref() == null) {
				// Index taken from the node's getStatusCode, -1 without a node, and handed to
				// submitEvent.
				int index = target == null ? -1 : target.getStatusCode();

				// With setting 86 enabled the document may swallow the submit: when
				// markLoadedCheck holds and offerPasswordSave declines, or when an in-frame page
				// still has a submit pending, in which case the pending flag and the field's
				// active state are cleared.
				if (BrowserSettings.get(86).equals("Enabled")) {
					if (document.markLoadedCheck() && !document.offerPasswordSave(action)) {
						return true;
					}

					if (document.inFrame && document.hasPendingSubmit()) {
						document.setPendingSubmit(false);

						if (target != null) {
							target.setActive(false);
						}

						return true;
					}
				}

				if (target != null) {
					submitEvent(target, index, action);
				}

				return true;
			}

			if (action == 2) {
				navigator.handleEvent(target);
				return true;
			}

			if (action != 3 && action != 10 && action != 6 && action != 9 && action != 12) {
				if (action == 8) {
					openExternal(target.getHref(), target.closesApp(), target.isDirect());
				}

				return true;
			}

			return super.handleAction(action, target);
		} catch (Throwable e) {
			// An out-of-memory error asks nWeb to resume the session; any throwable still ends in
			// true.
			if (e instanceof OutOfMemoryError) {
				nWeb.instance.resumeSession();
			}

			return true;
		}
	}

	/**
	 * Passes 199 to the superclass, the value processSettings later compares with depth; the
	 * screen starts in display mode 2 with no top offset, and setBarVisible or the toolbar command
	 * move it to mode 0 with a 35-pixel offset.
	 */
	private BrowserScreen() {
		super(199);

		super.displayMode = 2;
		super.topOffset = 0;
	}

	/**
	 * Must run before the url bar or percent text is used: it picks the font, plain when the
	 * disableItalic config value is true, builds and positions the url bar from the menu address
	 * bar page and registers this screen for download events.
	 */
	public final void initBar() {
		if (nWeb.getConfigValue("disableItalic", "").equals("true")) {
			font = DeviceInfo.plainSmallFont;
		} else {
			font = DeviceInfo.italicFont;
		}

		// Centres text in the 35-pixel bar; a 15-pixel font gives (35 - 15) / 2 = 10.
		textOffsetY = (35 - font.getHeight()) / 2;

		urlBarShown = false;
		createUrlBar("/menuaddressbar.html");
		DownloadManager.getInstance().listener = this;
	}

	public final boolean isSpecialMode() {
		if ((document != null) && document.readOnly) {
			return true;
		}

		return false;
	}

	/**
	 * Second half of the once-per-page record step armed by onPageLoaded. It acts only on
	 * documents flagged forceReload: the page goes into history and its icon onto the matching
	 * typed-url and bookmark entries.
	 */
	public final void onPageReady(BrowserController controller) {
		if (pendingRefresh) {
			pendingRefresh = false;

			if ((document != null) && document.forceReload) {
				String url = AppState.getInstance().getCurrentUrl();
				String historyUrl = url;

				// A secure document keeps its own https address in history when the current url is
				// not https.
				if (UrlUtil.isHttps(document.url)
						&& !UrlUtil.isHttps(historyUrl)) {
					historyUrl = document.url;
				}

				// In-frame pages are stored with the app type appended to the history url.
				if (document.inFrame) {
					historyUrl = HttpRequest.appendAppType(historyUrl, null);
				}

				byte[] icon = document.imageData;

				// history
				AppState.getInstance().getHistory().addEntry(
						AppState.getInstance().getCurrentTitle(), historyUrl, 1,
						icon, document.imageType, false);

				// typed urls
				AppState.getInstance().getTypedUrls().attachData(
						typedUrl, icon);

				// bookmarks
				AppState.getInstance().getBookmarks().attachData(url,
						icon);

				// Documents that allow scripts also make AppState reload the home page.
				if (document.allowScripts) {
					AppState.getInstance().reloadHome();
				}
			}
		}
	}

	/**
	 * Arms onPageReady and, for the current document, restores the cached viewport when a local
	 * document is not the start page or the url bar is hidden, or when the pending request has
	 * option bit 0x400 or 0x200. Then it refreshes the menu while searching, flushes queued text
	 * and drops the pending request.
	 */
	public final void onPageLoaded(DocumentView page) {
		pendingRefresh = true;

		if ((document != null)
				&& (document == page)
				&& ((pendingRequest != null)
						|| (document.localFile
								&& (!canClose() || !urlBarShown)))) {
			boolean resize = false;

			if (document.localFile
					&& (!canClose() || !urlBarShown)) {
				resize = true;
			} else {
				long flags;

				if (pendingRequest != null
						&& ((((flags = pendingRequest.options) & 0x400L) != 0L)
								|| ((flags & 0x200L) != 0L))) {
					resize = true;
				}
			}

			if (resize) {
				// Position and size come from the controller's cache, returning the page to its
				// stored view.
				int x = navigator.cache.getCurrentX();
				int y = navigator.cache.getCurrentY();
				int width = navigator.cache.getCurrentWidth();
				int height = navigator.cache.getCurrentHeight();

				document.setViewport(x, y, width, height);
			}
		}

		if (isSearching()) {
			BrowserCanvas.getInstance().updateMenu(document, false);
		}

		flushText();

		// Cleared last so the option check above saw this load's request.
		pendingRequest = null;
	}

	/**
	 * Starts the load animation; an earlier timer is cancelled first, so only one runs. Ordinary
	 * pages wait 750 ms and then tick every 120 ms, so a load stopped within 750 ms never
	 * animates; in-frame pages restart at frame 0 and tick at once every 100 ms.
	 */
	public final void startProgress() {
		synchronized (animationLock) {
			if (animationTimer != null) {
				animationTimer.cancel();
				animationTimer = null;
			}

			BrowserCanvas.setEnabled(true);
			animationTimer = new Timer();

			int delay = 750;
			int period = 120;

			if (document != null && document.inFrame) {
				spinnerFrame = 0;
				delay = 0;
				period = 100;
			}

			animationTimer.schedule(new TimerTask() {
				public final void run() {
					// frame counter that wraps around
					if (BrowserCanvas.layoutMode >= BrowserCanvas.tickCount) {
						// Reaching tickCount resets the counter to 1, so with a tickCount of 4 it
						// runs 2, 3, 4, 1, 2 and so on.
						BrowserCanvas.layoutMode = 1;
					} else {
						BrowserCanvas.layoutMode++;
					}

					// webapps show a rotating spinner
					if (document != null && document.inFrame) {
						paintBar();

						spinnerFrame = (spinnerFrame + 1) % spinnerFrames.length;

						// The rotation advances only when the frames wrap to 0, so with two frames
						// every second tick.
						if (spinnerFrame == 0) {

							if (spinnerOffset == 0) {
								spinnerOffset = 5;
							} else if (spinnerOffset == 5) {
								spinnerOffset = 3;
							} else if (spinnerOffset == 3) {
								spinnerOffset = 6;
							} else if (spinnerOffset == 6) {
								spinnerOffset = 0;
							}
						}
					} else {
						// Other pages repaint only the status box while waiting, otherwise the
						// whole 35-pixel header.
						if (isWaiting()) {
							paintBar();
						} else {
							repaintHeader();
						}
					}
				}
			}, delay, period);
			spinnerVisible = true;

			// The progress image is shown unless a search is under way and it is redirecting or
			// waiting.
			if (!isSearching() || (!isRedirecting() && !isWaiting())) {
				setProgressShown(true);
			}

			// Soft keys switch to their loading labels while the spinner runs.
			onMenuShown();
		}
	}

	/**
	 * Swaps the pbarFgImageCon element between pbarHidden and pbarShown on the url bar page;
	 * nothing is rewritten when the value is unchanged, but the field is updated even without a
	 * url bar page.
	 */
	public final void setProgressShown(boolean v) {
		if (v != progressShown) {
			HtmlPage page = null;

			if (urlBar != null) {
				page = (HtmlPage) ((PageComponent) urlBar).page;
			}

			ConnectionNode pbarFgImageCon;

			if (page != null
					&& (pbarFgImageCon = page
							.getElement("pbarFgImageCon")) != null) {
				if (v) {
					pbarFgImageCon.swapClass("pbarHidden", "pbarShown");
				} else {
					pbarFgImageCon.swapClass("pbarShown", "pbarHidden");
				}
			}
		}

		progressShown = v;
	}

	/**
	 * Leaves the animation running while a search load is still redirecting or waiting.
	 */
	public final void stopProgress() {
		if (pageLoading && isSearching()
				&& (isRedirecting() || isWaiting())) {
			return;
		}

		synchronized (animationLock) {
			// The canvas flag is cleared even when the timer is already gone, so animation stops
			// in both cases.
			if ((animationTimer != null) || BrowserCanvas.getEnabled()) {
				BrowserCanvas.setEnabled(false);

				if (animationTimer != null) {
					animationTimer.cancel();
					animationTimer = null;
				}
			}

			spinnerVisible = false;

			setProgressShown(false);

			// Soft keys are refreshed here only while searching.
			if (isSearching()) {
				onMenuShown();
			}
		}
	}

	/**
	 * Paints the page first, then the status box over it, then the url bar unless the toolbar
	 * overlay is up.
	 */
	public final void paintContent(Graphics g) {
		super.paintContent(g);
		paintProgressBar(g);

		if (!overlayVisible) {
			paintUrlBar(g);
		}
	}

	/**
	 * Skips the background when the clip lies wholly inside the page view, which paints that area
	 * itself. For a view at 0,35 sized 240x285, a clip at 10,40 of 100x100 stays inside and is
	 * skipped; a clip starting at y 0 crosses the top and is painted.
	 */
	public final void paintBackground(Graphics g) {
		if (rootView != null) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			int elemX = rootView.x;
			int elemY = rootView.y;

			// only paint the background when the clip leaves the page view
			if (clipX < elemX
					|| clipX + clipW > elemX + rootView.width
					|| clipY < elemY
					|| clipY + clipH > elemY + rootView.height) {
				super.paintBackground(g);
			}
		}
	}

	/**
	 * Closes the toolbar overlay, cancels the load and resets offset and soft keys. Mode 0 cancels
	 * on a new thread and puts string 331 in the title; other modes cancel on the caller's thread.
	 * Nothing happens while the overlay is hidden.
	 */
	public final void dismissPanel(int mode) {
		if (overlayVisible) {
			if (mode == 0) {
				// stop on another thread so this one does not block
				new Thread(new Runnable() {
					public final void run() {
						navigator.cancelLoad();
					}
				}).start();
			} else {
				navigator.cancelLoad();
			}

			super.toolbarVisible = false;
			overlayVisible = false;
			super.topOffset = 0;
			onMenuShown();

			if (mode == 0) {
				ComponentBase.INSTANCE.setTitle(this,
						StringTable.getString(331));
			}
		}
	}

	/**
	 * The panel is dismissed, and its load stopped on this thread, before the back navigation is
	 * issued, so the stop applies to the load that was current, not to the new one.
	 */
	private void dismissAndRun(int mode) {
		boolean shown = overlayVisible;
		dismissPanel(-1);
		if (shown && mode == 0) {
			ComponentBase.INSTANCE.setTitle(this, StringTable.getString(331));
		}
		goBack();
		repaint();
	}

	/**
	 * Dispatches numbered browser commands; value and extra carry command-specific arguments such
	 * as a list index or a stat pair, and unknown commands go to the superclass.
	 */
	public final boolean handleKey(int command, int value, int extra) {
		boolean processed = true;

		switch (command) {
		case 0: {
			// Shows the menu page, then scrolls whatever window is now on top to the url input by
			// queuing script and flushing it.
			navigateTo("file://menubrowserscreen.html");

			BaseScreen scr;
			(scr = (TitleBarBrowserScreen) BrowserCanvas.getInstance().getTopWindow())
					.appendText("mwl.scrollTo('#urlInput');");
			scr.flushText();
			break;
		}
		case 1:
			dismissAndRun(value);
			break;
		case 8:
			cancelLoad();
			break;
		case 9:
			// While searching with a previous cache entry, the command steps back instead of
			// clearing the session.
			if (isSearching()
					&& (navigator.cache.getPreviousEntry() != null)) {
				closeTab();
				break;
			}

			closeDialogs();
			AppState.getInstance().clearSession();
			break;
		case 10:
			// Opens the address dialog, then closes other dialogs.
			openUrlPrompt();
			closeDialogs();
			break;
		case 11:
			goToPage(true, true);
			break;
		case 12: {
			// The title is empty without a document; the url is the page state label.
			String title = document != null ? AppState.getInstance().getCurrentTitle() : "";
			String url = getRequestUrl();
			closeDialogs();
			showAddBookmark(title, url);
			break;
		}
		case 13:
			reloadPage();
			closeDialogs();
			break;
		case 14:
			retryLoad();
			closeDialogs();
			break;
		// Toggles setting 100 between Enabled and Disabled and reports the new state in the title
		// after string 51; the page reloads unless it is the start page. Without a document only
		// other screens are closed.
		case 16: {
			String statMsg = null;

			if (document != null) {
				String base = StringTable.getString(51)
						+ ": ";

				if (BrowserSettings.get(100)
						.equals("Enabled")) {
					BrowserSettings.set(100,
							"Disabled");
					statMsg = base + StringTable.getString(220);
				} else {
					BrowserSettings.set(100,
							"Enabled");
					statMsg = base + StringTable.getString(218);
				}

				if (!AppState.isStartPage(document)) {
					reloadPage();
				}
			}

			closeOtherScreens();

			if (statMsg != null) {
				ComponentBase.INSTANCE.setTitle(this, statMsg);
			}

			break;
		}
		case 17:
			ComponentBase.INSTANCE.createAndShow(120, this, this, null);
			break;
		case 18:
			new BrowserMenu(233, this).pause();
			break;
		case 19: {
			closeOtherScreens();

			// A property such as Maker/1.2 yields device Maker and SW 1.2; without a slash the
			// defaults stay, and a null property throws into the empty catch, so the finally block
			// still loads the feedback page.
			String ph = System.getProperty("microedition.platform");
			String phoneSeg = "Vendor";
			String swSeg = "0.00";

			try {
				// platform is in the form vendor/version
				int result;
				if ((result = ph.indexOf('/')) > -1) {
					if (result > 0) {
						phoneSeg = ph.substring(0, result);
					}
					if (result + 1 <= ph.length()) {
						swSeg = ph.substring(result + 1);
					}
				}
			} catch (Exception e) {
			} finally {
				String feedbackUrl;
				// The feedback address comes from an application property, falling back to the
				// built-in survey url when missing or empty, and gets the device and SW segments
				// appended.
				if ((feedbackUrl = ((MIDlet) nWeb.instance).getAppProperty("Velvavio-Beta-FeebackUrl")) == null
						|| feedbackUrl.equals("")) {
					feedbackUrl = "http://survey.example/widget/s40/nps/scripts/s40_nps.php?project_ID=2215";
				}
				String finalUrl = feedbackUrl.concat("&device=" + phoneSeg + "&SW=" + swSeg);

				navigator.loadUrl(finalUrl, 0L);
			}
			break;
		}
		case 20: {
			closeDialogs();

			String cb;
			// Same property-or-default pattern as the feedback command, without extra parameters.
			if ((cb = ((MIDlet) nWeb.instance).getAppProperty("Velvavio-Beta-ReportIssueUrl")) == null
					|| cb.equals("")) {
				cb = "http://feedback.example/Feedback/index.asp";
			}

			navigator.loadUrl(cb, 0L);
			break;
		}
		case 22:
			// Back over the web tools closes them and returns to the page
			if (overlayVisible) {
				dismissPanel(-1);
				break;
			}

			goBack();
			break;
		case 23:
			closeOtherScreens();
			// Loads the tips page named by an application property; no default is supplied here.
			navigator.loadUrl(((MIDlet) nWeb.instance).getAppProperty("Velvavio-Tips-PageUrl"), 0L);
			break;
		case 24:
			ComponentBase.INSTANCE.createAndShow(230, this, this, null);
			break;
		case 30:
			new BrowserMenu(382, this).pause();
			break;
		case 36:
			// Stops a running load before settings and caches are torn down.
			if (pageLoading) {
				cancelLoad();
			}

			// Stores 1 in setting 110, shuts the menu page, clears the controller cache and the
			// document, restarts nWeb and then shows the document's resolved url in the url bar.
			BrowserSettings.set(110, "1");

			((PageComponent) super.menuPage).page.shutdown();

			if (navigator != null) {
				navigator.cache.clearAll();
			}

			document.shutdown();
			nWeb.instance.restart(false);
			showUrl((HttpRequest) null, document.resolvedUrl);
			break;
		case 37: {
			closeOtherScreens();

			String termsUrl;
			if ((termsUrl = ((MIDlet) nWeb.instance).getAppProperty("Velvavio-TermsUrl")) == null
					|| termsUrl.equals("")) {
				termsUrl = "http://terms.example/privacy/browser";
			}

			navigator.loadUrl(termsUrl, 0L);
			break;
		}
		case 38:
			ComponentBase.INSTANCE.createAndShow(234, this, this, null);
			break;
		case 41:
			new BrowserMenu(383, this).pause();
			break;
		case 42:
			new BrowserMenu(384, this).pause();
			break;
		case 47:
		case 49:
			// Both commands build the same local list page for the index in value.
			LocalPageLoader.buildListPage(this, value).pause();
			break;
		case 48:
			// Loads the bookmark at index value and marks that entry selected.
			navigator.loadUrl(AppState.getInstance().getBookmarks().getUrl(value), 0L);
			selectBookmarkEntry(value, (String) null);
			break;
		case 60:
			// Only the low 16 bits of the selection are passed to the menu.
			if ((super.selectedIndex != -1)
					&& ((super.selectedIndex & 0xFFFF) >= 0)) {
				new BrowserMenu(341, this, -1, null,
						new Object[] { new Integer(super.selectedIndex & 0xFFFF) }).pause();
			}

			break;
		case 61:
			// Stores the selection that command 60 later reads.
			super.selectedIndex = value;
			break;
		case 64: {
			String[] labels = StringTable.getStrings(new int[] { 70, 69 });
			ComponentBase.INSTANCE.setFormattedText(394, this, labels[0], labels[1], 1, null);
			break;
		}
		case 69:
			// Records a statistic with value and extra narrowed to short.
			StatsStore.getInstance().record((short) value, (short) extra);
			break;
		case 70:
			ComponentBase.INSTANCE.createAndShow(204, getInstance(), null, null);
			break;
		case 91:
			navigateFrom(this, "file://webapp_settings.html");
			break;
		case 93:
			// load the toolbar if it isn't there yet
			try {
				// Loads the toolbar page with option bits 2114 and blocks on lock until notified;
				// an interrupt ends the wait silently, and the toolbar is shown only if it has
				// arrived.
				synchronized (lock) {
					if (toolbar == null) {
						navigator.loadUrl(
								"http://webassist.example/Vendor/webassist-toolbar",
								2114L);
						lock.wait();
					}
				}
			} catch (InterruptedException e) {
			}

			if (toolbar != null) {
				// Showing the toolbar moves the page down 35 pixels and switches to display mode
				// 0, as setBarVisible(true) does.
				super.toolbarVisible = true;
				closeDialogs();
				overlayVisible = true;
				showServicesDrawer();
				super.topOffset = 35;
				super.displayMode = 0;
				onMenuShown();
			}

			break;
		case 94:
		case 95:
			// The url bar is shown only for command 94 during a load that is neither waiting nor
			// redirecting; 95 always hides it.
			urlBarShown = (command == 94) && pageLoading
					&& !pageState.active
					&& !pageState.dirty;

			if (urlBarShown) {
				// pageLoading is true whenever this runs, so setInputTheme always gets false here.
				setInputTheme(!pageLoading);
			}

			updateStatusMask();
			onAttached();

			// With the toolbar up only the menu and header are refreshed, otherwise the whole
			// screen.
			if (overlayVisible) {
				repositionMenu();
				repaintHeader();
				break;
			}

			repaint();
			break;
		default:
			processed = false;
			break;
		}

		if (!processed) {
			processed = super.handleKey(command, value, extra);
		}

		// The state is refreshed after every key, including keys handled by the superclass.
		// stopLoading skips this while a page is loading.
		stopLoading();
		return processed;
	}

	/**
	 * While a page loads this does nothing, so the call at the end of handleKey takes effect only
	 * between loads.
	 */
	public final void stopLoading() {
		if (pageLoading) {
			return;
		}

		super.stopLoading();
	}

	/**
	 * Queues script on the toolbar page that shows the services top bar and targets its group at
	 * the drawer; nothing is queued when the toolbar has no page.
	 */
	private void showServicesDrawer() {
		StringBuffer script = new StringBuffer();
		HtmlPage page;

		if ((page = (HtmlPage) ((PageComponent) toolbar).page) != null) {
			script.append("mwl.switchClass('#SERVICES_TOP','hidden', 'shown');");
			script.append("mwl.setGroupTarget('#SERVICES_TOP','#DRAWER_SERVICES', 'shown', 'hidden');");
			page.queueRequest(script.toString(), null, 0);
		}
	}

	public final void closeOtherScreens() {
		super.closeOtherScreens();
	}

	/**
	 * The screen counts as closable only while the start page is shown; several methods use this
	 * as their start-page test.
	 */
	public final boolean canClose() {
		return AppState.isStartPage(document);
	}

	/**
	 * Showing the bar sets a 35-pixel top offset and display mode 0; hiding only resets the offset
	 * and leaves the mode.
	 */
	public final void setBarVisible(boolean v) {
		if (v) {
			super.topOffset = 35;
			super.displayMode = 0;
			return;
		}

		super.topOffset = 0;
	}

	/**
	 * True for documents whose resolved url begins with the splash or terms local page.
	 */
	public final boolean isSplashPage() {
		if ((document != null)
				&& document.resolvedUrl != null
				&& (document.resolvedUrl.startsWith("file://splash.html")
						|| document.resolvedUrl.startsWith("file://menuterms.html"))) {
			return true;
		}

		return false;
	}

	/**
	 * Finds the page holding the url input. With no load running, the top window's HtmlPage wins
	 * when it has a urlInput element, except when the top window is this screen off the start
	 * page; otherwise the url bar's page is used, or null without one.
	 */
	public final HtmlPage getUrlInputBar() {
		if (!pageLoading) {
			HtmlPage retVal = null;
			BaseScreen topWindow;

			if ((topWindow = (TitleBarBrowserScreen) BrowserCanvas.getInstance().getTopWindow()) != null
					&& topWindow.document instanceof HtmlPage) {
				retVal = (topWindow instanceof BrowserScreen) && !canClose()
						? null
						: (HtmlPage) topWindow.document;
			}

			if (retVal != null && retVal.getElement("urlInput") != null) {
				return retVal;
			}
		}

		if (urlBar != null) {
			return (HtmlPage) ((PageComponent) urlBar).page;
		}

		return null;
	}

	/**
	 * Shows or hides the url input and swaps its class and the progress bar class between the dark
	 * and light pairs.
	 */
	private void setInputTheme(boolean dark) {
		HtmlPage page;
		ConnectionNode urlInput;

		if ((urlInput = (page = getUrlInputBar()).getElement("urlInput")) != null) {
			urlInput.setVisible(dark);

			if (dark) {
				urlInput.swapClass("inputBlack", "inputTheme");
			} else {
				urlInput.swapClass("inputTheme", "inputBlack");
			}
		}

		// theme the progress bar
		ConnectionNode pbarFg;

		if ((pbarFg = page.getElement("pbarFg")) != null) {
			if (dark) {
				pbarFg.swapClass("pbarWhite", "pbarBlack");
				return;
			}

			pbarFg.swapClass("pbarBlack", "pbarWhite");
		}
	}

	/**
	 * Shows the button whose id equals visible and hides the other; an id outside the list hides
	 * both.
	 */
	private void setButtonVisible(String visible) {
		HtmlPage page;

		if ((page = getUrlInputBar()) != null) {
			String[] ids = { "buttonNone", "buttonSearch" };

			for (int i = 0; i < ids.length; i++) {
				ConnectionNode btn;

				if ((btn = page.getElement(ids[i])) != null) {
					if (ids[i].equals(visible)) {
						btn.swapClass("hidden", "shown");
					} else {
						btn.swapClass("shown", "hidden");
					}
				}
			}
		}
	}

	/**
	 * Writes a url or label into the url input through queued script, doing nothing while the page
	 * state is waiting. The text comes, in order, from the request's path suffix, its url or the
	 * document's resolved url, or from v when there is no request.
	 */
	public final void showUrl(HttpRequest data, String v) {
		boolean ltr = true;

		if (!isWaiting()) {
			String url = null;

			if (data != null) {
				// keep a reference so the request can be inspected later
				pendingRequest = data;

				String displayUrl = data.pathSuffix;
				String requestUrl = data.getUrl();

				if (displayUrl != null) {
					url = displayUrl;
				} else if (requestUrl != null) {
					url = requestUrl;
				} else if (document != null) {
					url = document.resolvedUrl;
				}

				// A blank choice for a forced-secure request falls back to its original url.
				if (StringUtil.isBlank(url) && data.forceSecure) {
					url = data.originalUrl;
				}

				// The start page shows string 195 instead of its url and counts as a label, not an
				// address, for the direction class below.
				if ((requestUrl != null)
						&& requestUrl.equals(AppState.getInstance().startUrl)) {
					url = StringTable.getString(195);
					ltr = false;
				}
			} else if (v != null) {
				url = v;
			}

			// Blank text or a start-page url shows the search button and the string 8 label.
			if (StringUtil.isBlank(url) || AppState.isStartPage(url)) {
				setButtonVisible("buttonSearch");
				url = StringTable.getString(8);
				ltr = false;
			}

			if ((url = StringUtil.normalize(url, false)) != null) {
				HtmlPage page = null;

				if (urlBar != null) {
					page = (HtmlPage) ((PageComponent) urlBar).page;
				}

				StringBuffer script = new StringBuffer();

				// In right-to-left layouts addresses keep left-to-right direction while labels
				// switch to right-to-left.
				if (AppState.getInstance().rightToLeft) {
					if (ltr) {
						script.append("mwl.switchClass('#urlInput','dir_rtl','dir_ltr');");
					} else {
						script.append("mwl.switchClass('#urlInput','dir_ltr','dir_rtl');");
					}
				}

				// urls routed through the server are not shown
				if (url.indexOf(HttpExchange.getServerHost()) < 0) {
					script.append("mwl.setInputValue('#urlInput','");
					// Escaping keeps quotes and line breaks from ending the single-quoted script
					// literal.
					script.append(escapeScriptString(url)).append("');");
				}

				if ((script.length() > 0) && (page != null)) {
					page.queueRequest(script.toString(), null, 0);
				}
			}
		}
	}

	/**
	 * Prefixes backslash, single and double quote with a backslash and writes CR and LF as \r and
	 * \n, so it's becomes it\'s; the buffer starts eight characters larger to leave room for a few
	 * escapes.
	 */
	private static String escapeScriptString(String s) {
		StringBuffer out = new StringBuffer(s.length() + 8);

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			if (c == '\\' || c == '\'' || c == '"') {
				out.append('\\').append(c);
			} else if (c == '\n') {
				out.append("\\n");
			} else if (c == '\r') {
				out.append("\\r");
			} else {
				out.append(c);
			}
		}

		return out.toString();
	}

	/**
	 * On top again (the window above it closed): the soft keys catch up with a load that ended
	 * while it was covered, such as a link that turned out to be a download.
	 */
	public final void onFocusLost() {
		super.onFocusLost();
		onMenuShown();
	}

	/**
	 * Rebuilds soft-key labels as script for the menu page. It runs only while this screen is on
	 * top and stops when a menu component exists without a page; with no menu component the script
	 * is built but not queued.
	 */
	public final void onMenuShown() {
		if (BrowserCanvas.getInstance().getTopWindow() != this) {
			return;
		}

		HtmlPage page = null;

		if (super.menuPage != null
				&& (page = (HtmlPage) ((PageComponent) super.menuPage).page) == null) {
			return;
		}

		StringBuffer script = new StringBuffer();
		boolean backMag = false;

		script.append(TitleBarBrowserScreen.setGroupTargetScript("centerkeys", "select",
				"invisible", "visible"));

		// With the toolbar shown the keys are select and back.
		if (super.toolbarVisible) {
			script.append(TitleBarBrowserScreen.setGroupTargetScript("leftkey",
					"blank_left", "visible", "invisible"));
			script.append(TitleBarBrowserScreen.setGroupTargetScript("centerkeys",
					"select", "visible", "invisible"));
			script.append(TitleBarBrowserScreen.setGroupTargetScript("rightkey", "back",
					"visible", "invisible"));
		} else if (!spinnerVisible
				&& (document == null || !document.inFrame
						|| document.fieldChanged
						|| document.needsRepaint)) {
			// Idle without spinner: while a progress bar is active and the state is neither 3 nor
			// 4 the centre is blank, with a webapps menu key for in-frame pages or menu and stop
			// otherwise.
			if (progressActive && pageState.state != 3
					&& pageState.state != 4) {
				script.append(TitleBarBrowserScreen.setGroupTargetScript(
						"centerkeys", "blank_center",
						"visible", "invisible"));

				if ((document != null) && document.inFrame) {
					script.append(TitleBarBrowserScreen.setGroupTargetScript("leftkey",
							"webapps_menu", "visible", "invisible"));
				} else {
					script.append(TitleBarBrowserScreen.setGroupTargetScript("leftkey",
							"menu", "visible", "invisible"));
					script.append(TitleBarBrowserScreen.setGroupTargetScript("rightkey",
							"stop", "visible", "invisible"));
				}
			} else if ((document != null) && document.inFrame) {
				script.append(TitleBarBrowserScreen.setGroupTargetScript("leftkey",
						"webapps_menu", "visible", "invisible"));
				script.append(TitleBarBrowserScreen.setGroupTargetScript("rightkey",
						"blank_right", "visible", "invisible"));
			} else {
				script.append(TitleBarBrowserScreen.setGroupTargetScript("leftkey",
						"menu", "visible", "invisible"));

				// The right key reads exit with no back history and nothing pending to draw;
				// otherwise back, or the zoom-out back key for a zoomed binary view whose active
				// mode is not 2.
				if (!navigator.cache.canGoBack()
						&& (document == null || !document.hasPendingDraw())) {
					script.append(TitleBarBrowserScreen.setGroupTargetScript("rightkey",
							"exit", "visible", "invisible"));
				} else {
					if ((document != null)
							&& (document.viewMode == 2)
							&& (((BinaryPageView) document).getActiveMode() != 2)
							&& ((BinaryPageView) document).isZoomMode()) {
						backMag = true;
					}

					if (backMag) {
						script.append(TitleBarBrowserScreen.setGroupTargetScript(
								"rightkey", "back-mag-minus",
								"visible", "invisible"));
					} else {
						script.append(TitleBarBrowserScreen.setGroupTargetScript(
								"rightkey", "back",
								"visible", "invisible"));
					}
				}
			}
		} else {
			// While the spinner runs the keys go blank, except stop on the right for ordinary
			// pages.
			script.append(TitleBarBrowserScreen.setGroupTargetScript("centerkeys",
					"blank_center", "visible", "invisible"));
			script.append(TitleBarBrowserScreen.setGroupTargetScript("leftkey",
					"blank_left", "visible", "invisible"));

			if ((document != null) && document.inFrame) {
				script.append(TitleBarBrowserScreen.setGroupTargetScript("rightkey",
						"blank_right", "visible", "invisible"));
			} else {
				script.append(TitleBarBrowserScreen.setGroupTargetScript("rightkey",
						"stop", "visible", "invisible"));
			}
		}

		// The command that shows or hides the url bar goes into the same script.
		appendBrowserCommand(script);

		if ((page != null) && (script.length() > 0)) {
			page.queueRequest(script.toString(), null, 0);
		}
	}

	public final void onFocusGained() {
		super.onFocusGained();

		if (urlBar != null) {
			urlBar.onFocusGained();
		}
	}

	/**
	 * Refreshing downloadActive here means every repaint, including paintBar's, draws the download
	 * icon for the current state.
	 */
	public final void repaintRegion(int x1, int y1, int x2, int y2) {
		downloadActive = DownloadManager.hasActiveDownloads();
		super.repaintRegion(x1, y1, x2, y2);
	}

	/**
	 * Resets the vertical scroll unless the start page is shown.
	 */
	private void updateStatusMask() {
		if (AppState.isStartPage(document)) {
			return;
		}

		if (pageLoading && !isWaiting() && !isRedirecting()) {
			super.scrollY = 0;
			return;
		}

		super.scrollY = 0;
	}

	/**
	 * Adds the command id that handleKey's cases 94 and 95 use, 94 to show the url bar and 95 to
	 * hide it. Nothing is added when the top window has depth 280 or 285 or the document is the
	 * webapps splash page. The start page, or a load neither waiting, redirecting nor in error
	 * while progress or the spinner runs, gets 94.
	 */
	private void appendBrowserCommand(StringBuffer out) {
		BaseScreen topWindow;

		if ((topWindow = BrowserCanvas.getInstance().getTopWindow()) != null
				&& (topWindow.depth == 280 || topWindow.depth == 285)
				|| (document != null)
						&& document.url.startsWith("file://splash_webapps.html")) {
			return;
		}

		if (canClose()) {
			out.append("mwl.execBrowserCommand('94');");
			return;
		}

		if (pageLoading && !isWaiting()
				&& !isRedirecting() && !isError()
				&& (progressActive || spinnerVisible)) {
			out.append("mwl.execBrowserCommand('94');");
			return;
		}

		out.append("mwl.execBrowserCommand('95');");
	}

	/**
	 * Repaints the full-width 35-pixel strip at the top.
	 */
	public final void repaintHeader() {
		repaintRegion(0, 0,
				((Displayable) BrowserCanvas.getInstance()).getWidth(), 35);
	}

	/**
	 * Builds the url bar only once, as a 35-pixel-high menu page from file that reports to this
	 * screen and shows the start url; every call repositions it.
	 */
	private void createUrlBar(String file) {
		if (urlBar == null) {
			urlBar = TitleBarBrowserScreen.createMenuPage(this, file,
					((Displayable) BrowserCanvas.getInstance()).getWidth(), 35);
			((PageComponent) urlBar).page.pageListener = this;
			urlBar.setOwner(this);
			showUrl((HttpRequest) null, AppState.getInstance().startUrl);
		}

		positionUrlBar();
	}

	/**
	 * Pins the bar to the top left at full screen width; relayout calls this after each superclass
	 * layout.
	 */
	private void positionUrlBar() {
		if (urlBar != null) {
			urlBar.setPosition(0, 0);
			urlBar.applySize(BrowserCanvas.getInstance().screenWidth, 35);
		}
	}

	/**
	 * Menu key handling gets the drag first; otherwise the toolbar overlay or the page view takes
	 * it.
	 */
	public final boolean onPointerDragged(int x, int y) {
		boolean consumed;

		if (!(consumed = handleMenuKeyEvent(x, y))) {
			if (overlayVisible) {
				consumed = toolbar.onPointerDragged(x, y);
			} else {
				consumed = rootView.onPointerDragged(x, y);
			}
		}

		return consumed;
	}

	/**
	 * Passes the text navigateTo last stored in setting 52.
	 */
	public final void openUrlPrompt() {
		openUrlInput(BrowserSettings.get(52));
	}

	/**
	 * Opens the address dialog with OK and Close and the typed-url history as suggestions. Entries
	 * not flagged in the history get a trailing U+001E record separator appended before they reach
	 * the dialog; the text entry starts empty.
	 */
	public final void openUrlInput(String url) {
		String textEntry = "";
		Command[] cmds;
		(cmds = new Command[2])[0] = AppState.getInstance().okCommand;
		cmds[1] = AppState.getInstance().closeCommand;

		inputDialog = new ItemFactory();
		inputDialog.open = true;

		HistoryStore history;
		String[] urls = (history = AppState.getInstance().getTypedUrls()).getUrls();

		for (int i = 0; i < urls.length; i++) {
			if (!history.isFlagged(i)) {
				urls[i] = new StringBuffer(urls[i]).append('\u001e')
						.toString();
			}
		}

		inputDialog.init(urls, history.getIcons(), 524288, 2048,
				getFavicon(), textEntry, this, cmds, null,
				StringTable.getString(222), null);

		// Starts the text box in lower-case Latin input mode.
		inputDialog.textBox
				.setInitialInputMode("MIDP_LOWERCASE_LATIN");
	}

	/**
	 * Without a pending menu key, the menu key handler sees x, then soft keys, then the overlay or
	 * page view; if nothing consumes the press and x is 1101 the screen goes back. With a pending
	 * menu key, x runs as a menu command and the pending flag is cleared.
	 */
	public final boolean onPointerPressed(int x, int y) {
		boolean consumed = false;
		// the key after the menu key (*) is the command; the menu key itself only arms it
		boolean pending = super.menuKeyPending;

		if (!pending) {
			handleMenuKey(x);
		}

		if (!pending) {
			if (!(consumed = handleSoftKey(x, y))) {
				if (overlayVisible) {
					consumed = toolbar.onPointerPressed(x, y);
				} else {
					consumed = rootView.onPointerPressed(x, y);
				}
			}

			if (!consumed && x == 1101) {
				goBack();
				consumed = true;
			}
		} else {
			handleMenuCommand(x);
			super.menuKeyPending = false;
		}

		return consumed;
	}

	/**
	 * Handles text from the address dialog. It first stores the raw text in setting 52 and brings
	 * the canvas forward. It returns false only when the search-engine selector has to be shown;
	 * exceptions are swallowed and leave the result true.
	 */
	public final boolean navigateTo(boolean enter, String url) {
		BrowserSettings.set(52, url, false);
		boolean success = true;

		try {
			BrowserCanvas.getInstance().showSelf();
			String urlInput;

			if ((urlInput = url.trim()).equals("about://build")) {
				return true;
			}

			if (handleSpecialUrl(urlInput)) {
				return true;
			}

			if (!urlInput.equals("http://") && (urlInput.length() > 0)) {
				long flags = 32L;

				// Text that looks like a url loads with option bit 32 unless the dialog reports
				// shown input; anything else becomes a search.
				if (!inputDialog.shownInput && StringUtil.isUrl(urlInput)) {
					navigator.loadUrlWithTarget(urlInput, flags, null);
				} else {
					DocumentView doc = ((TitleBarBrowserScreen) BrowserCanvas.getInstance().getTopWindow()).document;
					String title = Analytics.get("searchEngineST");

					if (0 == title.compareTo("nov_mwl_null")) {
						// no search engine chosen yet
						showDialog("file://searchselectorunified.html", "seng");
						success = false;
					} else {
						ConnectionNode element = null;

						// On the start page the search field lives in the top window's document,
						// otherwise in the url bar page, which also gets this screen as listener.
						if (canClose()) {
							element = ((HtmlPage) doc).getElement("novSearch-".concat(title));
							doc.setFieldValue(element, urlInput);
						} else if (urlBar != null) {
							HtmlPage page = getUrlInputBar();
							element = page.getElement("novSearch-".concat(title));
							page.pageListener = this;
							page.setFieldValue(element, urlInput);
						}

						ConnectionNode link;

						// The element after the search field holds the link whose value is shown
						// in the url bar.
						if ((link = (ConnectionNode) (element != null ? element.next : null)) != null) {
							showUrl((HttpRequest) null,
									StringUtil.normalize(link.getValue(), false));
						}
					}
				}

				this.typedUrl = urlInput;
				Thread thread;
				// The history update runs at the lowest priority after a yield, then the old
				// priority is restored.
				int oldPriority = (thread = Thread.currentThread()).getPriority();
				thread.setPriority(1);
				Thread.yield();

				HistoryStore typedUrls;
				int index;

				// Existing entries, matched by key 3, get a visit recorded; new text is added with
				// itself as title and url.
				if ((index = (typedUrls = AppState.getInstance().getTypedUrls())
						.indexOfKey(3, urlInput)) != -1) {
					typedUrls.recordVisit(index, false);
				} else {
					typedUrls.addEntry(urlInput, urlInput, 1, null, -1, false);
				}

				thread.setPriority(oldPriority);
			}
		} catch (Exception e) {
		}

		return success;
	}

	/**
	 * Looks up the favicon attribute for the chosen search engine in the element named stfavicon-
	 * plus the engine name, on the url bar page unless the top window is on the start page or is
	 * the menu screen, where that window's document is used. Returns null with no engine or no
	 * attribute.
	 */
	private String getFavicon() {
		String favicon = null;
		String title = Analytics.get("searchEngineST");

		if (0 != title.compareTo("nov_mwl_null")) {
			String searchFavIcon = "stfavicon-";
			ConnectionNode element = null;
			TitleBarBrowserScreen topWindow;

			if (!(topWindow = (TitleBarBrowserScreen) BrowserCanvas.getInstance().getTopWindow()).canClose()
					&& !topWindow.isMenuBrowserScreen()) {
				if (urlBar != null) {
					element = getUrlInputBar().getElement(searchFavIcon.concat(title));
				}
			} else {
				element = ((HtmlPage) ((BaseScreen) topWindow).document)
						.getElement(searchFavIcon.concat(title));
			}

			if (null != element) {
				// first child that carries the attribute
				ConnectionNode child = (ConnectionNode) element.head;

				while (child != null) {
					favicon = child.getString((short) 24, null);

					if (null == favicon) {
						child = (ConnectionNode) child.next;
						continue;
					}

					// Ends the loop at the first child with a value.
					child = null;
				}
			}
		}

		return favicon;
	}

	/**
	 * Opens menu 121 when the text equals either MenuBrowserPage code and menu 370 for
	 * showphoneinfo; true means the text was consumed.
	 */
	private boolean handleSpecialUrl(String urlInput) {
		if (!urlInput.equals(MenuBrowserPage.secretCode) && !urlInput.equals(MenuBrowserPage.secretUrl)) {
			if (urlInput.equals("showphoneinfo")) {
				new BrowserMenu(370, this).pause();
				return true;
			}

			return false;
		}

		new BrowserMenu(121, this).pause();
		return true;
	}

	public final boolean loadUrl(HtmlNode item, boolean follow)
			throws IOException {
		String href;

		if (((href = item.getHref()) == null || !href.startsWith("tab://")) && !follow) {
			TabManager tabNav = TabManager.getInstance();

			if (href != null
					&& (href.startsWith("http://more") || href.startsWith("https://more"))) {
				HtmlPage page;
				int alias = ((DocumentView) (page = (HtmlPage) ((ConnectionNode) item).getPage())).sessionId;

				if (!tabNav.hasCacheEntry(alias)) {
					tabNav.addCacheEntry(alias, page.getPageSubIndex());
					navigator.cache.setMoreLink(alias);
				}

				page.saveState(tabNav.getCacheEntry(alias));
			}

			tabNav.refreshAllTabs();
		}

		navigator.loadUrlFull(href, follow ? 64L : 0L, getRequestUrl(),
				null, 0, false, null, 0);
		return true;
	}

	/**
	 * Loads the address in setting 0 with option bit 32, the same bit navigateTo uses for typed
	 * urls.
	 */
	public final void goHome() {
		navigator.loadUrl(BrowserSettings.get(0), 32L);
	}

	public final String getCurrentUrl() {
		return navigator.cache.getCurrentUrl();
	}

	/**
	 * Reloads the controller's current url with option bits 12 and the page state label; nothing
	 * happens without a current url.
	 */
	public final void reloadPage() {
		String url;

		if ((url = getCurrentUrl()) != null) {
			BrowserCanvas.getInstance().showSelf();
			navigator.loadUrlWithTarget(url, 12L, pageState.label);
		}
	}

	/**
	 * Turns canvas animation back on when the spinner was running while hidden; onHide turns it
	 * off.
	 */
	public final void onShow() {
		if (spinnerVisible) {
			BrowserCanvas.setEnabled(true);
		}

		onMenuShown();

		super.onShow();

		if (urlBar != null) {
			urlBar.onShow();
		}
	}

	public final void onHide() {
		if (BrowserCanvas.getEnabled()) {
			BrowserCanvas.setEnabled(false);
		}

		if (urlBar != null) {
			urlBar.onHide();
		}

		super.onHide();
	}

	public final void loadWithTitle(String url, String title, String time) {
		navigator.loadUrlFull(url, 0L, title, null, 0, true, time, 0);
	}

	/**
	 * Sends the stored geolocation choice to the servlet: state 89 as Deny, 88 as Allow, anything
	 * else as Ask. The request uses the page view size and document session, is tagged webapp for
	 * in-frame pages and sets the controller busy before starting; any exception yields false.
	 */
	public final boolean sendGeoPreference() {
		boolean success = true;

		try {
			String url = "http://servlet/userprof?p=geo&v=";

			if (getGeoState() == 89) {
				url += "Deny";
			} else if (getGeoState() == 88) {
				url += "Allow";
			} else {
				url += "Ask";
			}

			HttpRequest req = new HttpRequest(navigator.navigator, 1, 0, url,
					null, document.getEffectiveUrl(), 30L,
					((ItemWrapper) rootView).getWidth(),
					((ItemWrapper) rootView).getViewHeight(),
					document.sessionId, -1);

			setBusy(true);

			if (document.inFrame) {
				req.setAppName("webapp");
			}

			navigator.navigator.startRequest(req);
		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	/**
	 * Posts form data for currDoc. With autoPrompt true it only opens dialog 395 with the
	 * document, flags, referrer, url, target and data, and returns true. Otherwise it cancels the
	 * current load, builds body and url and starts the request; false means no url was found or an
	 * error was thrown.
	 */
	public final boolean postData(DocumentView currDoc, long flags,
			String url, String autoPrompt, String target, String data,
			int geoMode, boolean showNotice) {
		int geoState = getGeoState();
		boolean prompt;

		if (prompt = autoPrompt.equalsIgnoreCase("true")) {
			String refURL;

			if ((refURL = currDoc.referrer) == null) {
				refURL = currDoc.baseUrl;
			}

			String title = StringTable.getString(374);
			String query = StringTable.getString(13, new String[] { refURL });
			Object[] args = { currDoc, new Long(flags), refURL, url, target, data };

			ComponentBase.INSTANCE.setFormattedText(395, this, title, query, 1, args);
			return true;
		}

		if (showNotice) {
			String[] msgs = StringTable.getStrings(new int[] { 5, 181, 219 });
			ComponentBase.INSTANCE.setTextAttributes(396, this, msgs[0], msgs[1], msgs[2]);
		}

		try {
			navigator.cancelLoad();

			byte[] postData = null;
			String geoQuery = "";
			FormParams params;

			// Geo mode 6 or denied state 89 sends a Reject marker with an empty parameter set.
			// Mode 5 turns any state other than 87 into 88 and sends Allow; other modes send Allow
			// only when the state is already 88.
			if (geoMode != 6 && geoState != 89) {
				if (geoMode == 5) {
					if (geoState != 87) {
						setGeoState(88);
						geoQuery = "GeoPrivacy=Allow&";
					}

					params = FormParams.parse(data);
				} else {
					if (!prompt && geoState == 88) {
						geoQuery = "GeoPrivacy=Allow&";
					}

					params = FormParams.parse(data);
				}
			} else {
				geoQuery = "GeoPrivacy=Reject&";
				params = new FormParams(1);
			}

			String postUrl;

			// A parameter set with entries posts to target, otherwise to url; the body is the geo
			// marker followed by the parameters' string form.
			if (params != null) {
				if (params.count > 0) {
					postUrl = target;
				} else {
					postUrl = url;
				}

				postData = (geoQuery + params.toString()).getBytes();
			} else {
				postUrl = target;
			}

			if ((postUrl == null) || postUrl.equals("")) {
				return false;
			}

			// Converted to ASCII before logging and sending.
			String asciiUrl = StringUtil.toAscii(postUrl);

			logDebug("POST URL: " + asciiUrl);

			HttpRequest req = new HttpRequest(navigator.navigator, 28, 1,
					asciiUrl, postData, currDoc.getEffectiveUrl(), flags,
					((ItemWrapper) rootView).getWidth(),
					((ItemWrapper) rootView).getViewHeight(),
					currDoc.sessionId, -1);

			if (currDoc.inFrame) {
				req.setAppName("webapp");
			}

			req.encoded = true;
			req.priority = getPageId();

			// Option bit 0x2000 skips setting the controller busy.
			if ((flags & 0x2000L) == 0L) {
				setBusy(true);
			}

			navigator.navigator.startRequest(req);
			return true;
		} catch (Throwable oom) {
			// Out of memory resumes the session and shows message 350; every failure returns
			// false.
			if (oom instanceof OutOfMemoryError) {
				nWeb.getInstance().resumeSession();

				String[] msgs = StringTable.getStrings(new int[] { 351, 183, 219 });
				ComponentBase.INSTANCE.setTextAttributes(350, this, msgs[0], msgs[1], msgs[2]);
			}

			return false;
		}
	}

	/**
	 * Turns a download state change into statistics and a refresh. States 5, 6, 7, 9 and 10 record
	 * one to four stat pairs, with extra pairs for the current download; 4 and 8 only refresh.
	 * States 4 to 10 reshow the top window when it has depth 204, and the status box is repainted
	 * in every case.
	 */
	public final void updateIcons(int download, int state) {
		boolean viewerUpdate = false;
		DownloadManager manager;
		boolean inMemCard = (manager = DownloadManager.getInstance()).isInMemoryCard(download);
		boolean visible = manager.isVisible(download);
		boolean isComplete = manager.isComplete(download);

		short[] statIds = new short[4];
		short[] statEvents = new short[4];

		int elements = 0;

		if (state == 4) {
			viewerUpdate = true;
		} else if (state == 5) {
			statIds[0] = 1;
			statEvents[0] = 13;
			elements++;
			viewerUpdate = true;
		} else if (state == 6) {
			statIds[0] = 1;
			// The storage location picks the event: memory card 4, otherwise 0.
			statEvents[0] = inMemCard ? (short) 4 : (short) 0;
			elements++;

			if (manager.isCurrent(download)) {
				statIds[1] = 52;
				statEvents[1] = 0;
				elements++;

				// size class of the finished download
				statIds[2] = 52;

				int size;

				// Bytes are bucketed at 50, 20, 10, 5 and 1 MiB; 7,000,000 bytes is at least
				// 5,242,880 and below 10,485,760, so event 10.
				if ((size = manager.getBytesDone(download)) > 52428800) {
					statEvents[2] = 13;
				} else if (size >= 20971520) {
					statEvents[2] = 12;
				} else if (size >= 10485760) {
					statEvents[2] = 11;
				} else if (size >= 5242880) {
					statEvents[2] = 10;
				} else if (size >= 1048576) {
					statEvents[2] = 9;
				} else {
					statEvents[2] = 8;
				}

				elements++;
			}

			statIds[elements] = 1;
			// The last pair is 10 for a visible complete download, 11 for visible and incomplete,
			// 8 when hidden; with both current-download pairs this fills all four slots.
			statEvents[elements] = visible ? isComplete ? (short) 10 : (short) 11 : (short) 8;
			elements++;
			viewerUpdate = true;
		} else if (state == 7) {
			statIds[0] = 1;
			statEvents[0] = inMemCard ? (short) 5 : (short) 1;
			elements++;

			if (manager.isCurrent(download)) {
				statIds[1] = 52;
				statEvents[1] = 1;
				elements++;
			}

			viewerUpdate = true;
		} else if (state == 8) {
			viewerUpdate = true;
		} else if (state == 9) {
			statIds[0] = 1;
			statEvents[0] = 2;
			elements++;

			if (manager.isCurrent(download)) {
				statIds[1] = 52;
				statEvents[1] = 7;
				elements++;
			}

			viewerUpdate = true;
		} else if (state == 10) {
			statIds[0] = 1;
			statEvents[0] = inMemCard ? (short) 7 : (short) 6;
			elements++;

			if (manager.isCurrent(download)) {
				statIds[1] = 52;
				statEvents[1] = 2;
				elements++;
			}

			viewerUpdate = true;
		}

		// refresh the downloads screen if it is showing
		BaseScreen topWindow;

		if (viewerUpdate && (topWindow = BrowserCanvas.getInstance().getTopWindow()) != null
				&& topWindow.depth == 204) {
			topWindow.onShow();
		}

		if (elements > 0) {
			for (int i = 0; i < elements; i++) {
				StatsStore.getInstance().record(statIds[i], statEvents[i]);
			}
		}

		paintBar();
	}

	/**
	 * Counts every chunk as traffic, and for in-frame pages also records the bytes against the
	 * page state caption.
	 */
	public final void recordProgress(int download, int bytes) {
		AppState.getInstance().addTraffic(bytes);

		if (document != null
				&& document.inFrame && bytes > 0) {
			AppState.getInstance().recordTransfer(pageState.caption, 0, bytes);
		}
	}

	/**
	 * Hands a finished download to the device launcher. If the launcher class can't be loaded
	 * Class.forName throws and the catch returns false, as it does for a missing save folder. A
	 * vanished file shows message 214 with its folder and drops the record. On success the app
	 * exits unless silently is set.
	 */
	public final boolean openContent(int download, boolean silently) {
		try {
			if (Class.forName("com.nokia.mid.impl.jms.core.Launcher") == null) {
				return false;
			}

			DownloadManager downloadStore;

			if ((downloadStore = DownloadManager.getInstance()).getSaveFolder(download) == null) {
				throw new Exception(
						"Missing file name when trying to view content");
			}

			// the file may have been removed
			if (!downloadStore.fileExists(download)) {
				String msg = MessageStrings.getString(214,
						new String[] { downloadStore.getSaveFolder(download) });
				String[] msgs = StringTable.getStrings(new int[] { 112, 219 });
				ComponentBase.INSTANCE.setTextAttributes(350, this, msgs[0], msg, msgs[1]);
				downloadStore.removeRecord(download);
				return false;
			}

			String file;

			if ((file = downloadStore.getFullPath(download, false)).indexOf("file:///") != -1) {
				file = file.substring(8);
			}

			if (downloadStore.isCurrent(download)) {
				StatsStore.getInstance().record((short) 52, (short) 3);
			}

			Launcher.handleContent(file);

			if (!silently) {
				nWeb.instance.exit(false);
			}

			return true;
		} catch (Exception laFailed) {
			return false;
		}
	}

	/**
	 * At load start both url bar buttons hide and the soft keys switch to the loading set.
	 */
	public final void onLoadStart() {
		setButtonVisible("buttonNone");
		onMenuShown();
	}

	/**
	 * Restores the search button on the start page, puts the document url back in the bar, ends
	 * the bar and hides spinner and progress image.
	 */
	public final void onLoadFailed() {
		if (!AppState.isStartPage(document)) {
			setButtonVisible("buttonNone");
		} else {
			setButtonVisible("buttonSearch");
		}

		showUrl((HttpRequest) null, document.resolvedUrl);
		onMenuShown();
		endProgress();
		spinnerVisible = false;

		setProgressShown(false);
	}

	public final void onLoadStopped() {
		if (!canClose()) {
			setButtonVisible("buttonNone");
		}

		showUrl((HttpRequest) null, document.resolvedUrl);
		onMenuShown();
		endProgress();
		spinnerVisible = false;

		setProgressShown(false);
	}

	/**
	 * On the start page, creates the table if needed and, at depth 199, the value the constructor
	 * passes, marks the home link visible; otherwise obj is returned unchanged.
	 */
	public final Hashtable processSettings(Hashtable obj) {
		if (AppState.isStartPage(document)) {
			if (obj == null) {
				obj = new Hashtable();
			}

			if (depth == 199) {
				obj.put("homelink_visibility", "shown");
			}
		}

		return obj;
	}

	/**
	 * Shows the page through the controller before adopting it as the document; start pages get
	 * layout mode 1.
	 */
	public final void attach(DocumentView page, long flags) {
		navigator.navigator.showPage(page, flags);

		this.document = page;

		if (AppState.isStartPage(document)) {
			document.layoutMode = 1;
		}
	}

	private String buildDownloadUrl(String url) {
		boolean secure = false;

		if (!url.startsWith("http://")) {
			if (url.startsWith("https://")) {
				secure = true;
			}
		}

		StringBuffer ld = new StringBuffer();

		if (secure) {
			ld.append("https://");
		} else {
			ld.append("http://");
		}

		ld.append(HttpExchange.getServerHost());
		ld.append(':');

		if (secure) {
			ld.append(BrowserSettings.get(3));
		} else {
			ld.append(BrowserSettings.get(2));
		}

		ld.append("/acadownload");

		String pkg = "";

		if (pkg.equals("")) {
			pkg = "fff";
		}

		ld.append("/").append(pkg).append("/")
				.append(url.substring(secure ? 8 : 7));

		return ld.toString();
	}

	/**
	 * Hands a url to the platform. mailto is refused with a stat and message 151 when the platform
	 * options property is missing or lacks mailto. Other urls go through the download path unless
	 * directAccess, are encoded and lower-cased, and the app exits when AppState.platformRequest
	 * returns true or close is set.
	 */
	public final void openExternal(String url, boolean close,
			boolean directAccess) {
		String jad = System
				.getProperty("com.nokia.mid.impl.isa.supports.options");

		if ((url.startsWith("mailto") && (jad == null))
				|| (url.startsWith("mailto") && (jad != null)
						&& (jad.indexOf("mailto") == -1))) {
			StatsStore.getInstance().record((short) 10, (short) 5);

			new BrowserMenu(350, null, 351,
					StringTable.getString(151)).pause();

			return;
		}

		try {
			if (!directAccess) {
				url = buildDownloadUrl(url);
			}

			url = Url.encodeUrl(url);
			url = StringUtil.toLowerUrl(url);

			if (url.startsWith("rtsp")) {
				StatsStore.getInstance().record((short) 10, (short) 2);
			} else if (url.startsWith("mailto")) {
				StatsStore.getInstance().record((short) 10, (short) 3);
			}

			if (AppState.getInstance().platformRequest(url) || close) {
				nWeb.instance.exit(false);
			}
		} catch (Exception e) {
			// Failures record an rtsp or mailto stat; an rtsp url whose connection can't be found
			// gets message 216, anything else message 151.
			if (url != null) {
				if (url.startsWith("rtsp")) {
					StatsStore.getInstance().record((short) 10, (short) 4);
				} else if (url.startsWith("mailto")) {
					StatsStore.getInstance().record((short) 10, (short) 5);
				}

				if (url.startsWith("rtsp") && e instanceof ConnectionNotFoundException) {
					String[] msgs = StringTable.getStrings(new int[] { 112, 216, 219 });

					ComponentBase.INSTANCE.setTextAttributes(350,
							BrowserCanvas.getInstance().getTopWindow(),
							msgs[0], msgs[1], msgs[2]);

					return;
				}

				String[] msgs = StringTable.getStrings(new int[] { 351, 151, 219 });

				ComponentBase.INSTANCE.setTextAttributes(350,
						BrowserCanvas.getInstance().getTopWindow(),
						msgs[0], msgs[1], msgs[2]);
			}
		}
	}

	public final void setTabTitle(int tab, String title) {
		navigator.setNavigatorValue(tab, title);
	}

	/**
	 * Adds a bookmark with the document icon only when no entry matches both title and url
	 * exactly; returns whether it was added, and false for a null url.
	 */
	public final boolean addBookmarkIfAbsent(String title, String url) {
		if (url == null) {
			return false;
		}

		HistoryStore bookmarks;

		if ((bookmarks = AppState.getInstance().getBookmarks()).findIndexExact(title, url) == -1) {
			bookmarks.addEntry(title, url, 0,
					document.imageData,
					document.imageType, false);
			return true;
		}

		return false;
	}

	public final void showAddBookmark(String title, String url) {
		if ((url != null) && !url.equals("")) {
			if (title == null) {
				title = "";
			}

			// The title shows string 9 when added and 97 when the bookmark was already there.
			int textStrCode = addBookmarkIfAbsent(title, url) ? 9 : 97;

			ComponentBase.INSTANCE.setTitle(this,
					StringTable.getString(textStrCode));
			return;
		}

		// An empty or null url shows error dialog 350 instead.
		String[] msgs = StringTable.getStrings(new int[] { 112, 349, 219 });
		ComponentBase.INSTANCE.setTextAttributes(350, this, msgs[0], msgs[1], msgs[2]);
	}

	/**
	 * Menu commands 1000 to 1008; soft keys are refreshed before any of them runs. 1004 and 1005
	 * are consumed without action, and other ids return false.
	 */
	public final boolean handleMenuCommand(int cmdId) {
		onMenuShown();

		switch (cmdId) {
		case 1000:
			reloadPage();
			break;
		case 1001:
			if (paused) {
				rootView.onHide();
			} else {
				rootView.onShow();
			}

			paused = !paused;
			break;
		case 1002:
			showAddBookmark(document != null
					? AppState.getInstance().getCurrentTitle()
					: "", getRequestUrl());
			break;
		case 1003:
			new BrowserMenu(210, this).pause();
			break;
		case 1004:
		case 1005:
			break;
		case 1006:
			goBack();
			break;
		case 1007:
			goHome();
			break;
		case 1008:
			ComponentBase.INSTANCE.createAndShow(120, this, this, null);
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Resets counters and the percent text only when no bar is active, so repeated begin events
	 * during one load do not restart it.
	 */
	public final void beginProgress() {
		if (!progressActive) {
			progressComplete = false;
			progressActive = true;
			loading = true;
			percentText = "";
			progressIndeterminate = false;
			progressTotal = 0;
			progressPercent = 0;
			progressDone = 0;

			onMenuShown();
			repaint();
		}
	}

	/**
	 * Marks the bar complete and repaints, leaving it full for 500 ms before it is dropped.
	 */
	public final void endProgress() {
		if (progressActive) {
			progressComplete = true;

			repaintHeader();

			// hide the finished bar after a short delay; the timer ends with its one task
			final Timer completedTimer = new Timer();
			TimerTask completedTask = new TimerTask() {
				public final void run() {
					completedTimer.cancel();
					progressActive = false;
					onMenuShown();
					repaint();
				}
			};

			completedTimer.schedule(completedTask, 500L);
		}
	}

	/**
	 * Ends the loading state a second after starting: the timer runs at once as tick 1 and again
	 * at 1000 ms as tick 2, which clears loading and the percent, cancels itself and forces a
	 * repaint.
	 */
	public final void startBlink() {
		if (null == blinkTimer) {
			TimerTask blinkTask = new TimerTask() {
				public final void run() {
					blinkTicks++;

					if (blinkTicks > 1) {
						loading = false;
						progressPercent = 0;

						if (blinkTimer != null) {
							blinkTimer.cancel();
							blinkTimer = null;
						}

						repaint();
						((Canvas) BrowserCanvas.getInstance()).serviceRepaints();
					}
				}
			};

			blinkTicks = 0;
			blinkTimer = new Timer();
			blinkTimer.schedule(blinkTask, 0L, 1000L);
		}
	}

	/**
	 * The bar is drawn only while active and while the top window is not at depth 280 or 285.
	 */
	private boolean isLoadingBar() {
		BaseScreen topWindow;

		if ((topWindow = BrowserCanvas.getInstance().getTopWindow()) != null
				&& ((topWindow.depth == 280) || (topWindow.depth == 285))) {
			return false;
		}

		return progressActive;
	}

	/**
	 * Pixel width of the progress bar for a full width w, in shares of 7, 13, a main 67 and a last
	 * 13 percent. Waiting gives 0, a shown progress image the first 7 percent, and a complete or
	 * indeterminate bar with no loading bar all of w; the result is capped at w.
	 */
	public final int computeProgressWidth(int w) {
		int retVal = 0;

		if (isWaiting()) {
			return 0;
		}

		if (progressShown) {
			retVal = 0 + (int) (w * 7L / 100L);
		} else if (isLoadingBar()) {
			int start = 0 + (int) (w * 7L / 100L);
			int base = start + (int) (w * 13L / 100L);

			// single download phase
			if (progressDone == 0) {
				int single = 67;

				if (!multiPhase) {
					single += 13;
				}

				if (!progressIndeterminate) {
					retVal = base + (int) ((long) w * single / 100L
							* progressPercent / progressMax);
				} else {
					retVal = base + (int) ((long) w * single / 100L);
				}
			} else {
				// Later phase: both 13 percent shares and the full main share count, then
				// progressDone / progressTotal of the last 13 percent, or all of it once complete
				// or done equals total.
				int parsed = base + (int) (w * 13L / 100L);
				retVal = parsed + (int) (w * 67L / 100L);

				if (!progressComplete && progressDone != progressTotal) {
					if (progressDone < progressTotal) {
						retVal += (int) (w * 13L / 100L * progressDone
								/ progressTotal);
					}
				} else {
					retVal += (int) (w * 13L / 100L);
				}
			}
		} else if (progressComplete || progressIndeterminate) {
			retVal = w;
		}

		if (retVal > w) {
			retVal = w;
		}

		return retVal;
	}

	/**
	 * Stores the indeterminate flag while a bar is active and a positive value while loading,
	 * repainting the header or just the status box when the bar is indeterminate or the document
	 * is active.
	 */
	public final void setProgressPercent(boolean ind, int value) {
		if (progressActive) {
			progressIndeterminate = ind;

			// document must be non-null whenever progress or loading is active, because
			// active is read without a check.
			if (progressIndeterminate || document.active) {
				repaintHeader();
			}
		}

		// Zero or negative values leave the stored percent unchanged.
		if (loading && value > 0) {
			progressPercent = value;

			if (progressIndeterminate || document.active) {
				repaintBar();
			}
		}
	}

	/**
	 * Adds done finished items, capped at progressTotal, and updates the percent on force, on
	 * small totals or on each tenth of the total. With a total of 30 the step is 3, so counts 3,
	 * 6, 9 update; totals below 10 update every time, which also keeps the modulo from dividing by
	 * zero.
	 */
	public final void addProgress(boolean force, int value, int done) {
		if (progressActive || loading) {
			progressDone += done;

			if (progressDone > progressTotal) {
				progressDone = progressTotal;
			}

			if (force || (progressTotal < 10)
					|| (progressDone % (progressTotal / 10) == 0)) {
				setProgressPercent(force, value);
			}
		}
	}

	/**
	 * Queues a repaint of the 20-pixel status box; repaintBar does the same and then forces the
	 * paint before returning.
	 */
	public final void paintBar() {
		if (barWidth > 0) {
			repaintRegion(barX, barY, barWidth, 20);
		}
	}

	public final void repaintBar() {
		if (barWidth > 0) {
			repaintRegion(barX, barY, barWidth, 20);
			((Canvas) BrowserCanvas.getInstance()).serviceRepaints();
		}
	}

	/**
	 * multiPhase needs both b and setting 25 equal to 2; a zero maximum becomes 1 so
	 * computeProgressWidth never divides by zero.
	 */
	public final void setProgressMax(boolean b, int maxP) {
		multiPhase = b && "2".equals(BrowserSettings.get(25));

		progressMax = maxP;

		if (progressMax == 0) {
			progressMax = 1;
		}
	}

	/**
	 * Ignored unless the bar is drawn; a zero total turns off the later phase, and the call marks
	 * progress indeterminate with value 0, which keeps the current percent.
	 */
	public final void setProgressTotal(int total) {
		if (isLoadingBar()) {
			progressTotal = total;

			if (total == 0) {
				multiPhase = false;
			}

			setProgressPercent(true, 0);
		}
	}

	private void paintUrlBar(Graphics g) {
		if ((urlBar != null) && urlBarShown) {
			urlBar.paint(g);
		}
	}

	/**
	 * Lays out and draws the right-aligned status box of download icon, spinner, percent text and
	 * secure icon; skipped on the start page and under the toolbar overlay.
	 */
	private void paintProgressBar(Graphics g) {
		if (AppState.isStartPage(document)
				|| overlayVisible) {
			return;
		}

		int picCount = 1;
		int spinnerCount = 1;
		int textCount = 1;
		int bookmarkCount = 1;

		barWidth = 0;

		if (downloadActive) {
			picCount = 3;

			if (downloadImage != null) {
				downloadIconWidth = downloadImage.getWidth();
				barWidth += downloadIconWidth;
			}
		}

		Image spinner = spinnerFrames[spinnerFrame];

		// The spinner shows only while the animation runs, and then for in-frame pages or while
		// waiting.
		if (spinnerVisible && ((document != null) && document.inFrame
				|| isWaiting())) {
			spinnerCount = 9;

			if (spinner != null) {
				spinnerWidth = spinner.getWidth();
				barWidth += spinnerWidth;
			}
		}

		if (progressPercent > 0) {
			textCount = 5;

			if (font != null) {
				percentText = StringUtil.formatProgress(progressPercent);

				if (percentText != null) {
					percentWidth = font.stringWidth(percentText);
					barWidth += percentWidth;
				}
			}
		}

		// The secure icon appears for secure documents outside frames; its width is measured from
		// secureIcon.
		if (document != null && document.secureMode && !document.inFrame) {
			bookmarkCount = 7;

			if (TitleBarBrowserScreen.secureIcon != null) {
				bookmarkWidth = TitleBarBrowserScreen.secureIcon.getWidth();
				barWidth += bookmarkWidth;
			}
		}

		// 1-no icons, 3-download icon, 5-text, 9-spinner, 7-bookmark;
		// the product of the flags identifies the combination
		int boxConfiguration = picCount * textCount * bookmarkCount
				* spinnerCount;

		// Each present item adds a distinct factor, so the product names the set: download and
		// percent give 3 * 5 = 15, all four 945. Padding is 2 pixels around and between items, 4
		// in total for one item up to 10 for four.
		if (boxConfiguration == 1) {
			barWidth = 0;
			return;
		}

		int canvasW = ((Component) this).getWidth2();

		if (boxConfiguration == 3) {
			barWidth += 4;
			downloadIconX = canvasW - barWidth + 2;
		} else if (boxConfiguration == 9) {
			barWidth += 4;
			spinnerX = canvasW - barWidth + 2;
		} else if (boxConfiguration == 5) {
			barWidth += 4;
			percentX = canvasW - barWidth + 2;
		} else if (boxConfiguration == 7) {
			barWidth += 4;
			bookmarkX = canvasW - barWidth + 2;
		} else if (boxConfiguration == 27) {
			barWidth += 6;
			downloadIconX = canvasW - barWidth + 2;
			spinnerX = downloadIconX + downloadIconWidth + 2;
		} else if (boxConfiguration == 15) {
			barWidth += 6;
			downloadIconX = canvasW - barWidth + 2;
			percentX = downloadIconX + downloadIconWidth + 2;
		} else if (boxConfiguration == 21) {
			barWidth += 6;
			downloadIconX = canvasW - barWidth + 2;
			bookmarkX = downloadIconX + downloadIconWidth + 2;
		} else if (boxConfiguration == 45) {
			barWidth += 6;
			spinnerX = canvasW - barWidth + 2;
			percentX = spinnerX + spinnerWidth + 2;
		} else if (boxConfiguration == 63) {
			barWidth += 6;
			spinnerX = canvasW - barWidth + 2;
			bookmarkX = spinnerX + spinnerWidth + 2;
		} else if (boxConfiguration == 35) {
			barWidth += 6;
			percentX = canvasW - barWidth + 2;
			bookmarkX = percentX + percentWidth + 2;
		} else if (boxConfiguration == 135) {
			barWidth += 8;
			downloadIconX = canvasW - barWidth + 2;
			spinnerX = downloadIconX + downloadIconWidth + 2;
			percentX = spinnerX + spinnerWidth + 2;
		} else if (boxConfiguration == 189) {
			barWidth += 8;
			downloadIconX = canvasW - barWidth + 2;
			spinnerX = downloadIconX + downloadIconWidth + 2;
			bookmarkX = spinnerX + spinnerWidth + 2;
		} else if (boxConfiguration == 105) {
			barWidth += 8;
			downloadIconX = canvasW - barWidth + 2;
			percentX = downloadIconX + downloadIconWidth + 2;
			bookmarkX = percentX + percentWidth + 2;
		} else if (boxConfiguration == 315) {
			barWidth += 8;
			spinnerX = canvasW - barWidth + 2;
			percentX = spinnerX + spinnerWidth + 2;
			bookmarkX = percentX + percentWidth + 2;
		} else if (boxConfiguration == 945) {
			barWidth += 10;
			downloadIconX = canvasW - barWidth + 2;
			spinnerX = downloadIconX + downloadIconWidth + 2;
			percentX = spinnerX + spinnerWidth + 2;
			bookmarkX = percentX + percentWidth + 2;
		} else {
			return;
		}

		// Right-to-left layouts put the box at the left edge; item positions stay in left-to-right
		// terms and are mirrored when drawn.
		barX = AppState.getInstance().rightToLeft ? 0 : (canvasW - barWidth);

		// below the url bar when it is shown
		barY = (urlBarShown && urlBar != null) ? urlBar.height : 0;

		// Colour, stroke and clip are saved and restored around the box so later painting is
		// unaffected.
		int color = g.getColor();
		int strokeStyle = g.getStrokeStyle();
		int cX = g.getClipX();
		int cY = g.getClipY();
		int cWidth = g.getClipWidth();
		int cHeight = g.getClipHeight();

		g.setClip(barX, barY, barWidth, 20);

		ImageUtil.fillBackground(g, barX, barY, barWidth, 20);

		if (picCount == 3) {
			drawDownloadIcon(g, downloadIconX, barY + 2);
		}

		if (spinnerCount == 9) {
			drawSpinner(g, spinnerX, barY + 2);
		}

		if (bookmarkCount == 7) {
			drawBookmarkIcon(g, bookmarkX, barY + 2);
		}

		if (textCount == 5) {
			// Text is drawn one pixel higher than the icons.
			drawPercentText(g, percentX, barY + 2 - 1, canvasW, percentText);
		}

		g.setClip(cX, cY, cWidth, cHeight);

		g.setColor(color);
		g.setStrokeStyle(strokeStyle);
	}

	/**
	 * In right-to-left layouts the icon is anchored by its right edge at the mirrored x, so items
	 * read inward from the left edge.
	 */
	private void drawDownloadIcon(Graphics g, int x, int y) {
		if (AppState.getInstance().rightToLeft) {
			g.drawImage(downloadImage, ((Component) this).getWidth2() - x, y,
					Graphics.TOP | Graphics.RIGHT);
			return;
		}

		g.drawImage(downloadImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the current frame through drawRegion with spinnerOffset as transform, mirrored like
	 * the other items in right-to-left layouts.
	 */
	private void drawSpinner(Graphics g, int x, int y) {
		if (AppState.getInstance().rightToLeft) {
			g.drawRegion(spinnerFrames[spinnerFrame], 0, 0,
					spinnerFrames[spinnerFrame].getWidth(),
					spinnerFrames[spinnerFrame].getHeight(), spinnerOffset,
					((Component) this).getWidth2() - x, y,
					Graphics.TOP | Graphics.RIGHT);
			return;
		}

		g.drawRegion(spinnerFrames[spinnerFrame], 0, 0,
				spinnerFrames[spinnerFrame].getWidth(),
				spinnerFrames[spinnerFrame].getHeight(), spinnerOffset,
				x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * darkTheme picks secureIcon, otherwise insecureIcon; colour is set to black before drawing.
	 */
	private void drawBookmarkIcon(Graphics g, int x, int y) {
		Image bookmark;

		if ((bookmark = darkTheme ? TitleBarBrowserScreen.secureIcon : TitleBarBrowserScreen.insecureIcon) != null) {
			g.setColor(0);

			if (AppState.getInstance().rightToLeft) {
				g.drawImage(bookmark, ((Component) this).getWidth2() - x, y,
						Graphics.TOP | Graphics.RIGHT);
				return;
			}

			g.drawImage(bookmark, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws non-empty text in white, 0xFFFFFF, with the bar font.
	 */
	private void drawPercentText(Graphics g, int x, int y, int w,
			String text) {
		if ((text != null) && !text.equals("")) {
			g.setColor(16777215);

			if (AppState.getInstance().rightToLeft) {
				font.drawString2(g, text, ((Component) this).getWidth2() - x, y,
						Graphics.TOP | Graphics.RIGHT);
				return;
			}

			font.drawString2(g, text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Puts the start url in the bar before the start page loads, so the label shows at once.
	 */
	public final void goToPage(boolean closeScreens, boolean forUser) {
		if (closeScreens) {
			closeOtherScreens();
		}

		showUrl((HttpRequest) null, AppState.getInstance().startUrl);
		navigator.loadStartPage(forUser);
	}

	public final void goBack() {
		navigator.goBack();
	}

	/**
	 * Closing a tab steps back through the controller, as goBack does.
	 */
	public final void closeTab() {
		navigator.goBack();
	}

	/**
	 * Asks the controller to reload its page, unlike reloadPage, which reloads by url with option
	 * bits 12.
	 */
	public final void retryLoad() {
		navigator.reloadPage();
	}

	public final void cancelLoad() {
		navigator.cancelLoad();
	}

	/**
	 * Busy maps to the controller's paused flag.
	 */
	public final void setBusy(boolean busy) {
		navigator.setPaused(busy);
	}

	public final void relayout() {
		super.relayout();
		positionUrlBar();
	}

	/**
	 * The superclass attach step runs only once a page view exists.
	 */
	public final void onAttached() {
		if (rootView != null) {
			super.onAttached();
		}
	}

	public final void logDebug(String message) {
		System.out.println(message);
	}

	public final Image getPageIcon() {
		if (document != null) {
			return document.pageImage;
		}

		return null;
	}

	/**
	 * Binds this screen to a controller: its current page becomes the document, its session the
	 * page view owned by this screen, and its state backs the page-state accessors. A null
	 * controller leaves the old binding.
	 */
	public final void setController(BrowserController nav, boolean unused) {
		if (nav != null) {
			navigator = nav;
			document = nav.currentPage;
			rootView = nav.session;
			rootView.setOwner(this);
			pageState = nav.navigator.state;
		}
	}

	/**
	 * Routes controller events. Most act only when nav is the bound controller; load start, end
	 * and failure set pageLoading for any controller, end and failure run onPageReady for any
	 * controller, and the layout event fits any controller's page view.
	 */
	public final void onEvent(BrowserController nav, int event) {
		if (nav == null) {
			return;
		}

		boolean same = nav.equals(navigator);

		switch (event) {
		case 0:
			if (same) {
				onStatus(nav.pendingUrl);
				return;
			}

			break;
		case 16777217:
			if (same) {
				onMenuShown();
				return;
			}

			break;
		case 16777220:
			pageLoading = true;

			if (same) {
				onLoadStart();
				return;
			}

			break;
		case 16777221:
			pageLoading = false;
			onPageReady(nav);

			if (same) {
				onLoadStopped();
				return;
			}

			break;
		case 16777222:
			pageLoading = false;

			if (same) {
				onLoadFailed();
			}

			// Failure runs onPageReady after the failure handler, while a normal end runs it
			// before the stop handler.
			onPageReady(nav);
			return;
		case 16777223:
			if (same) {
				startProgress();
				return;
			}

			break;
		case 16777224:
			if (same) {
				stopProgress();
				return;
			}

			break;
		case 16777225:
			if (same) {
				return;
			}

			break;
		case 16777226:
			if (same) {
				showUrl(pageState != null ? pageState.payload : null,
						document != null ? document.resolvedUrl : null);
				return;
			}

			break;
		case 16777227:
			if (same && !isError()) {
				beginProgress();
				return;
			}

			break;
		case 16777228:
			if (same) {
				endProgress();
				return;
			}

			break;
		case 16777229:
			if (same) {
				startBlink();
				return;
			}

			break;
		case 16777230:
			if (same) {
				repaint();
				return;
			}

			break;
		case 16777231:
			if (same) {
				// Adopts the controller's new current page and makes this screen its listener.
				document = nav.currentPage;
				document.pageListener = this;
				return;
			}

			break;
		case 16777232: {
			// fit the page view into the screen
			Component pageView;

			if ((pageView = nav.session) != null) {
				pageView.setPosition(super.scrollX + marginX,
						super.scrollY + topOffset + marginY);

				// Height left after margins, top offset and scroll: 320 - 2 * 2 - 35 - 0 = 281 for
				// a 320-pixel screen with margin 2, toolbar offset 35 and no scroll.
				int maxY = ((Component) this).height - marginY * 2
						- topOffset - super.scrollY;

				pageView.setSize(super.width - marginX * 2, maxY);
			}

			break;
		}
		default:
			break;
		}
	}

	/**
	 * Stores the search flag in the page state's pending field; ignored without a page state.
	 */
	public final void setSearching(boolean searching) {
		if (pageState != null) {
			pageState.pending = searching;
		}
	}

	public final boolean isLoadingPage() {
		return pageLoading;
	}

	public final boolean isSearching() {
		if ((pageState != null) && pageState.pending) {
			return true;
		}

		return false;
	}

	/**
	 * The geo choice lives in the page state's pointerId field, read back by getGeoState, which
	 * gives -1 without a page state.
	 */
	public final void setGeoState(int state) {
		if (pageState != null) {
			pageState.pointerId = state;
		}
	}

	public final boolean isWaiting() {
		if ((pageState != null) && pageState.active) {
			return true;
		}

		return false;
	}

	public final boolean isError() {
		if ((pageState != null) && pageState.visible) {
			return true;
		}

		return false;
	}

	public final boolean isRedirecting() {
		if ((pageState != null) && pageState.dirty) {
			return true;
		}

		return false;
	}

	/**
	 * getRequestUrl and getPageName both return the page state label.
	 */
	public final String getRequestUrl() {
		if (pageState != null) {
			return pageState.label;
		}

		return null;
	}

	public final int getPageId() {
		if (pageState != null) {
			return pageState.itemIndex;
		}

		return -1;
	}

	public final String getSearchQuery() {
		if (pageState != null) {
			return pageState.caption;
		}

		return null;
	}

	public final String getPageName() {
		if (pageState != null) {
			return pageState.label;
		}

		return null;
	}

	public final int getGeoState() {
		if (pageState != null) {
			return pageState.pointerId;
		}

		return -1;
	}

	public final String getReferrer() {
		if (pageState != null) {
			return pageState.alias;
		}

		return null;
	}

	/**
	 * Returns depth, which processSettings compares with 199.
	 */
	public final int getScreenId() {
		return depth;
	}
}
