/*
 * Gives the application's concrete settings behaviour. External requests go through the running
 * MIDlet's platformRequest, document details come from the browser's current page, and
 * applyDefaults restores default values after the base class has reset its own.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class DefaultSettings extends AppState
{
    public DefaultSettings()
    {
        encoding = "UTF8";
    }

    /**
     * platformRequest returns true when the MIDlet must exit before the platform can serve the
     * request. openExternal ignores time and behaves the same way.
     */
    public final boolean platformRequest(String url) throws ConnectionNotFoundException
    {
        return ((MIDlet)nWeb.getInstance()).platformRequest(url);
    }

    public final boolean openExternal(String url, long time) throws ConnectionNotFoundException
    {
        return ((MIDlet)nWeb.getInstance()).platformRequest(url);
    }

    public final String getDocumentUrl()
    {
        // Each document getter reads the navigator's current page at call time, so the answers
        // follow whichever page is showing.
        return BrowserScreen.getInstance().navigator.currentPage.getEffectiveUrl();
    }

    public final String getDocumentName()
    {
        return BrowserScreen.getInstance().navigator.currentPage.pageTitle;
    }

    public final String getDocumentSize()
    {
        return StringUtil.formatSize(BrowserScreen.getInstance().navigator.currentPage.byteCount);
    }

    public final void clearSession()
    {
        // The session is closed and saved first; the application then exits through exit(true).
        super.clearSession();
        nWeb.instance.exit(true);
    }

    public final void applyDefaults()
    {
        // The base reset runs first, and the settings store is reset before the keys are written,
        // so each listed key ends with the value given here. Bit depth comes from the
        // configuration value BitDepth, or 1 when it is unset.
        super.applyDefaults();
        BrowserSettings.getInstance().reset();
        BrowserSettings.set(123, "");
        BrowserSettings.set(124, "0");
        AppState.getInstance().setToken("");
        BrowserSettings.set(26, nWeb.getConfigValue("BitDepth", "1"));
        BrowserSettings.set(25, "2");
        BrowserSettings.set(139, "NO");
        BrowserSettings.set(140, "NO");
        DownloadManager.getInstance().cleanup();
        Analytics.put("searchEngineST", "nov_mwl_null");
        Analytics.put("imageQualityST", "low");
        Analytics.put("cookiesST", "accept");
        Analytics.put("pwdMgrST", "enabled");
        Analytics.put("clearPwdsST", "shown");
        Analytics.put("locationST", "nov_mwl_null");
        BrowserSettings.set(6, "Enabled");
        BrowserSettings.set(125, "sdcard");
        BrowserSettings.set(126, "false");
        Analytics.put("downloadtoST", "sdcard");
        BrowserSettings.set(86, "Enabled");
        BrowserSettings.set(142, "None");
        DownloadManager.getInstance().removeFinished();
        HttpExchange.clearToken();
        BrowserSettings.set(131, "");
    }
}
