package unnamed;

/**
 * Password manager.
 */
public final class PasswordManager implements Theme {

	/**
	 * The instance of the password manager.
	 */
	private static PasswordManager instance;

	/**
	 * Store entries are read by field index: 2 holds the attribute name, 8 the page URL, 9 the
	 * realm and 10 the user name.
	 */
	private HistoryStore store = new HistoryStore("pwd_mgr", 30, 0);

	private String site;

	private String fieldName;

	private String userName;

	private String realm;

	private int requestId;

	/**
	 * Private constructor.
	 */
	private PasswordManager() {
	}

	/**
	 * Returns the instance of the pasword manager.
	 * 
	 * @return Instance of password manager.
	 */
	public static final PasswordManager getInstance() {
		if (instance == null) {

			Class obj;

			// The lock object is this class, cached in cachedClass.
			if (cachedClass == null) {

				cachedClass = PasswordManager.class;

				obj = cachedClass;
			} else {
				obj = cachedClass;
			}
			synchronized (obj) {

				// Checked again under the lock so two threads that both saw null create only one
				// instance.
				if (instance == null) {
					instance = new PasswordManager();

				}
			}

		}
		return instance;
	}

	/**
	 * Checks whether the page is marked to never save the username and
	 * password.
	 * 
	 * @param pageUrl
	 *            The page url
	 */
	public final boolean isNeverSaved(String pageUrl) {

		// Saved pages are matched exactly against the lower-cased URL, so a page stored with
		// capitals never matches here.
		pageUrl = pageUrl.toLowerCase();

		int id[];

		// Never-save marks are entries whose attribute name is the reserved "VelvavioNeverSave".
		if ((id = store.findMatching(2, "VelvavioNeverSave")) != null) {

			for (int i = 0; i < id.length; i++) {
				String savedPage;
				if ((savedPage = (String) store.getField(8, id[i]))
						.equals(pageUrl))
					return true;
			}
		}
		return false;
	}

	/**
	 * Gets the attributeid for a given attribute name and page
	 * 
	 * @return int attribute ID
	 */
	public final int findAttributeId(String pageUrl, String attributeName) {
		if (attributeName == null) {
			// Null names are mapped to the same placeholder that saveCredentials uses, so lookups
			// for unnamed fields still match.
			attributeName = "dummy_attr_name";
		}

		int attributeId = -1;

		int id[];
		if ((id = store.findMatching(8, pageUrl)) != null) {
			// If several entries match, the last id wins; -1 means none match.
			for (int i = 0; i < id.length; i++) {
				if (attributeName.equals(getName(id[i]))) {
					attributeId = id[i];
				}
			}

		}
		return attributeId;
	}

	/**
	 * Returns attribute name for a given attribute id
	 */
	public final String getName(int attributeId) {
		String name = (String) store.getField(2, attributeId);
		return name;

	}

	/**
	 * Returns the login name
	 */
	public final String getUserName(int attributeId) {
		String name = (String) store.getField(10, attributeId);
		return name;

	}

	/**
	 * Returns the realm
	 */
	public final String getRealm(int attributeId) {
		String name = (String) store.getField(9, attributeId);
		return name;

	}

	/**
	 * Remembers the credentials for the given request and checks them against
	 * the stored entry.
	 * 
	 * @param pageUrl
	 *            site url
	 * @param attributeName
	 *            name of the attribute
	 * 
	 * @param username
	 *            login name to be stored
	 * 
	 * @param realm
	 *            secure site realm
	 * 
	 * @param textNode
	 *            current text node
	 * 
	 * @param requestIdObj
	 *            The current request id.
	 */
	public final boolean saveCredentials(String pageUrl, String attributeName,
			String username, String realm, HtmlNode textNode, int requestIdObj) {

		// These fields hold the pending request until commit, cancelSave or neverSave writes it; a
		// later call overwrites them.
		site = pageUrl;

		if (attributeName == null) {
			attributeName = "dummy_attr_name";
		}
		fieldName = attributeName;

		userName = username;
		this.realm = realm;

		requestId = requestIdObj;

		String name = attributeName;

		int index;
		if ((index = findAttributeId(pageUrl, name)) == -1) {
			logError(textNode);
			return false;
		}
		String attributeName1 = (String) store.getField(2, index);

		String userName1 = (String) store.getField(10, index);

		String realm1 = (String) store.getField(9, index);

		// Throws NullPointerException if the stored entry has no user name or realm, as never-save
		// entries store null for both.
		if (!userName1.equals(username) || !realm1.equals(realm)) {
			String args[] = StringTable
					.getStrings(new int[] { 266, 28 });
			// Mended: the page url was passed where the screen to show the message on belongs.
			ComponentBase.INSTANCE.setFormattedText(393, BrowserCanvas.getInstance()
					.getTopWindow(), args[0], args[1], 1, new Object[] { textNode });
			return false;
		}

		// The entry was found by this name, so this branch only runs if the store's name lookup
		// and getName disagree.
		if (!attributeName1.equals(name)) {
			store.storeEntry(pageUrl, attributeName, username, realm);
		}

		return true;
	}

	/**
	 * Shows an error message.
	 * 
	 * @param textNode
	 *            current text node
	 */
	private void logError(HtmlNode textNode) {
		String args[] = StringTable
				.getStrings(new int[] { 266, 265 });

		ComponentBase.INSTANCE.setFormattedText(392, BrowserCanvas.getInstance()
				.getTopWindow(), args[0], args[1], 2,
				new Object[] { textNode });
	}

	/**
	 * Called to indicate that we're done checking with the password manager.
	 * 
	 * @param textNode
	 *            current text node
	 */
	public final void finish(HtmlNode textNode) {

		textNode.getPage().submit(textNode, requestId);
	}

	/**
	 * Cancels the save: nothing is stored, and the submit goes on.
	 * 
	 * @param textNode
	 *            current text node
	 */
	public final void cancelSave(HtmlNode textNode) {
		finish(textNode);
	}

	/**
	 * Called to commit a passord.
	 * 
	 * @param textNode
	 *            current text node
	 */
	public final void commit(HtmlNode textNode) {

		// Uses the values from the last saveCredentials call; before any call they are null.
		store.storeEntry(site, fieldName, userName, realm);

		textNode.getPage().submit(textNode, requestId);
	}

	/**
	 * Called to clear username and password data.
	 */
	public final void clear() {
		store.clear();
		TabManager.getInstance().refreshAllTabs();

	}

	/**
	 * Marks the current site to never be saved.
	 */
	public final void neverSave(HtmlNode textNode) {

		// Records the page from the last saveCredentials call, not the page of textNode.
		store.storeEntry(site, "VelvavioNeverSave", null, null);
		finish(textNode);

	}

	/**
	 * Returns true if the parameter value is contained in the store, else false.
	 * 
	 * @param name_
	 *            The key to search for.
	 * @return True if the key is found else false.
	 */
	public final boolean contains(final String name_) {
		int id[];

		// Any non-null id array counts as found, even an empty one.
		if ((id = store.findMatching(8, name_)) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes entry according to its key name.
	 * 
	 * @param name_
	 *            The key value to remove.
	 */
	public final void delete(final String name_) {
		store.removeByKey(name_);
	}

	public final static Class classForName(final String arg0) {
		try {
			return Class.forName(arg0);
		} catch (final ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public static Class cachedClass;

}
