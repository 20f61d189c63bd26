package unnamed;

import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;

public final class LocalAppLink {
    private String redirectUrl;
    private String midletName;
    public boolean installed;

    private LocalAppLink(String midletName, String redirectUrl, boolean installed) {
        this.midletName = midletName;
        this.redirectUrl = redirectUrl;
        this.installed = installed;
    }

    public static final LocalAppLink parse(String url) {
        if (url == null) {
            return null;
        }
        if (!url.startsWith("localapp://")) {
            return null;
        }
        boolean installed = false;
        String link = url;
        String redirect = null;
        if (url.equals("localapp://browser/")) {
            installed = true;
        }
        if (url.startsWith("localapp://jam/launch?")) {
            String name = null;
            String vendor = null;
            // Parameters are split on ';' and then on '='; they are read only when there are at
            // least two, and only pairs that split into exactly two parts are used.
            String[] params = StringUtil.split(url.substring("localapp://jam/launch?".length()), ';');
            if (params.length > 1) {
                for (int i = 0; i < params.length; i++) {
                    String[] keyValue = StringUtil.split(params[i], '=');
                    if (keyValue.length == 2) {
                        if ("midlet-name".equals(keyValue[0])) {
                            name = StringUtil.unquote(keyValue[1]);
                        } else if ("midlet-vendor".equals(keyValue[0])) {
                            vendor = StringUtil.unquote(keyValue[1]);
                        } else if ("redirect-url".equals(keyValue[0])) {
                            redirect = keyValue[1];
                        }
                    }
                }
            }
            installed = isSuiteFlagged(name, vendor);
        }
        // The whole link is passed as the first constructor argument, stored in midletName, so
        // getUrl returns the link itself when installed.
        return new LocalAppLink(link, redirect, installed);
    }

    private static boolean isSuiteFlagged(String name, String vendor) {
        if (vendor == null || vendor.length() == 0 || name == null || name.length() == 0) {
            return false;
        }
        byte[] attr = null;
        try {
            MIDletRegistry registry = MIDletRegistry.getMIDletRegistry();
            MIDletSuite suite = registry.findMIDletSuite(vendor, name);
            attr = suite.getMIDletAttribute(2);
        } catch (Throwable th) {
        }
        if (attr == null || attr.length == 0) {
            return false;
        }
        if ((attr[0] & 32) != 0) {
            return true;
        }
        return false;
    }

    public final String getUrl() {
        if (installed) {
            return midletName;
        }
        return redirectUrl;
    }
}
