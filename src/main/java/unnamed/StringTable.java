/*
 * Looks up display strings by numeric id through MessageStrings, keeps its own cache of the
 * strings found, and maps symbolic keys to those ids. The key table is filled once in the static
 * initializer, with each id stored as a decimal string that getStringByKey parses back before
 * calling getString. getString caches only non-null results, so a missing id is requested again on
 * every call, and the variant with arguments bypasses the cache. clearCache empties this cache and
 * the one in MessageStrings.
 */
package unnamed;

import java.util.Hashtable;

/** A class which provides utility methods used to obtain strings from the string
 * table.
 */
public final class StringTable
{
	/**
	 * Maps Integer ids to strings already returned by MessageStrings, and only clearCache removes
	 * entries.
	 */
	private static Hashtable cache = new Hashtable();
	private static Hashtable keyToId = new Hashtable();

	static
	{
		populateKeyToId();
	}
    /**
     * Initializes the key to ID mappings for string lookups by key.
     */
    private static void populateKeyToId() {
        // Each hex id is stored through Integer.toString as decimal text, so 0x158 becomes "344".
        // A repeated key would overwrite the earlier entry.
        keyToId.put("QTJ_OVIBRW_UPDATE_BROWSER", Integer.toString(0x158));
         keyToId.put("QTJ_OVIBRW_HISTORY_TAB", Integer.toString(0x9C));
         keyToId.put("QTJ_OVIBRW_FEATURED_TAB", Integer.toString(0x7E));
         keyToId.put("QTJ_OVIBRW_FAVORITES_TAB", Integer.toString(0x7B));

         keyToId.put("QTJ_OVIBRW_CLEAR_EMPTY_FAVORITES_MESSAGE", Integer.toString(0x29));
         keyToId.put("QTJ_OVIBRW_CLEAR_EMPTY_HISTORY_MESSAGE", Integer.toString(0x2A));

         keyToId.put("QTJ_OVIBRW_STPG_WEB_APPS", Integer.toString(0x149));
         keyToId.put("QTJ_OVIBRW_STPG_TOP_SITES", Integer.toString(0x145));
         keyToId.put("QTJ_OVIBRW_STPG_PLAY", Integer.toString(0x13d));
         keyToId.put("QTJ_OVIBRW_STPG_DISCOVER", Integer.toString(0x12a));
         keyToId.put("QTJ_OVIBRW_STPG_CONNECT", Integer.toString(0x127));
         keyToId.put("QTJ_OVIBRW_STPG_ENTERTAINMENT", Integer.toString(0x12d));
         keyToId.put("QTJ_OVIBRW_STPG_SPORTS", Integer.toString(0x144));
         keyToId.put("QTJ_OVIBRW_STPG_NEWS", Integer.toString(0x136));
         keyToId.put("QTJ_OVIBRW_STPG_INFORMATION", Integer.toString(0x133));
         keyToId.put("QTJ_OVIBRW_STPG_TRAVEL", Integer.toString(0x146));
         keyToId.put("QTJ_OVIBRW_STPG_SHOPPING", Integer.toString(0x142));
         keyToId.put("QTJ_OVIBRW_STPG_SOCIAL_NETWORK", Integer.toString(0x143));
         keyToId.put("QTJ_OVIBRW_STPG_DOWNLOADS", Integer.toString(0x12b));
         keyToId.put("QTJ_OVIBRW_STPG_PHOTOS", Integer.toString(0x13c));
         keyToId.put("QTJ_OVIBRW_STPG_MUSIC", Integer.toString(0x135));
         keyToId.put("QTJ_OVIBRW_STPG_EMAIL", Integer.toString(0x12c));
         keyToId.put("QTJ_OVIBRW_STPG_GAMES", Integer.toString(0x131));
         keyToId.put("QTJ_OVIBRW_STPG_DATING", Integer.toString(0x129));
         keyToId.put("QTJ_OVIBRW_STPG_OFFERS", Integer.toString(0x139));
         keyToId.put("QTJ_OVIBRW_STPG_POPULAR", Integer.toString(0x13e));
         keyToId.put("QTJ_OVIBRW_STPG_NEW_SITES", Integer.toString(0x137));
         keyToId.put("QTJ_OVIBRW_STPG_TRENDING_SITES", Integer.toString(0x148));
         keyToId.put("QTJ_OVIBRW_STPG_LEARN", Integer.toString(0x134));
         keyToId.put("QTJ_OVIBRW_STPG_EXPLORE", Integer.toString(0x12e));
         keyToId.put("QTJ_OVIBRW_STPG_SHARE", Integer.toString(0x141));
         keyToId.put("QTJ_OVIBRW_STPG_CREATE", Integer.toString(0x128));
         keyToId.put("QTJ_OVIBRW_STPG_BUSINESS", Integer.toString(0x126));
         keyToId.put("QTJ_OVIBRW_STPG_FUNNY", Integer.toString(0x130));
         keyToId.put("QTJ_OVIBRW_STPG_OVI_SERVICES", Integer.toString(0x13b));
         keyToId.put("QTJ_OVIBRW_STPG_NOKIA_SERVICES", Integer.toString(0x138));
         keyToId.put("QTJ_OVIBRW_STPG_HOME", Integer.toString(0x132));
         keyToId.put("QTJ_OVIBRW_ADDRESS_SEARCH", Integer.toString(0x8));

    }
	
	/** Obtains the String object corresponding to the given id, caching the result.
	 * A null reference is returned if the string is not found.
	 * @return a reference to a possible String object
	 */
	public static final String getString(final int id)
	{
		String retval = null;
		// Integer keys compare by value, so a newly boxed id finds an entry stored by an earlier
		// call.
		Integer iid = new Integer(id);
		if (cache.containsKey(iid)) {
			retval = (String) cache.get(iid);
		}
		else {
			retval = MessageStrings.getString(id);
			if (retval != null) {
				cache.put(iid, retval);
			}
		}
		return retval;
	}

	/** Retrieves the string specified by the given id. If args is specified, the resulting string will
	 * have its arguments substituted.
	 */
	public static final String getString(final int id, final String[] args)
	{
		// Null or empty args fall back to the cached lookup. Real arguments are substituted by
		// MessageStrings on every call, and that result is not cached here.
		if (args == null || args.length == 0) {
			return getString(id);
		}
		return MessageStrings.getString(id, args);
	}

	/**
	 * Clearing both levels means the next getString for any id goes back to MessageStrings.
	 */
	public static final synchronized void clearCache() {
		cache.clear();
		MessageStrings.clearCache();
	}
	
	public static final String[] getStrings(final int[] ids) {
		// A null array gives null. Otherwise the result has the same length, with null in each
		// slot whose id was not found.
		if (ids == null) {
			return null;
		}
		final int length = ids.length;
		final String[] strings = new String[length];
		for (int i = 0; i < length; ++i) {
			strings[i] = getString(ids[i]);
		}
		return strings;
	}

    public static final String getStringByKey(String key) {
        String retval = null;
        int id;
        // A null key returns null. A key with no entry passes null to Integer.parseInt, which
        // throws NumberFormatException instead of returning null. Every stored id is non-negative,
        // so the >= 0 test passes for each mapped key.
        if (key != null && (id = Integer.parseInt((String)keyToId.get(key))) >= 0) {
            retval = StringTable.getString(id);
        }
        return retval;
    }

};
