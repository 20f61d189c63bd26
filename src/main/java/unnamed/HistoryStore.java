/*
 * Keeps a capped list of entries (page history, bookmarks and a shared autofill store) in memory
 * and mirrors each one into a named record store. The constructor loads every record and sorts the
 * list. Each add, edit or removal updates the list and writes through to the store by record id,
 * reopening and closing the store for each write. touch stamps lastUpdate after changes. A lazily
 * built static "Fastfill" instance serves autofill lookups and saves, and commitSearches drains
 * some of its entries into another store.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HistoryStore implements Theme {
	/**
	 * Change stamp set by touch; it starts at 1 so it differs from the default zero before the
	 * first change.
	 */
	public long lastUpdate;
	private Vector entries;
	private String storeName;
	/**
	 * Zero or less means no limit, because trimToLimit only evicts while this is positive.
	 */
	private int maxEntries;
	private int sortMode;
	private static HistoryStore instance = null;

	/**
	 * Collects every record id first and only then deletes, so records are not removed while the
	 * enumeration is walking them; an id that is already gone is skipped without stopping the
	 * rest.
	 */
	public static final void clearStore(RecordStore store) throws RecordStoreException {
		Vector ids = new Vector();
		RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

		while(enumeration.hasNextElement()) {
			ids.addElement(new Integer(enumeration.nextRecordId()));
		}

		enumeration.destroy();

		for(int i = 0; i < ids.size(); ++i) {
			try {
				store.deleteRecord(((Integer)ids.elementAt(i)).intValue());
			} catch (InvalidRecordIDException e) {
			}
		}

	}

	/**
	 * Each record becomes one entry keyed by its record id. Any failure while loading is
	 * swallowed, leaving whatever entries were read so far.
	 */
	public HistoryStore(String storeName, int maxEntries, int sortMode) {
		this.lastUpdate = 1L;
		this.entries = new Vector(8);
		this.storeName = storeName;
		this.maxEntries = maxEntries;
		this.sortMode = sortMode;

		try {
			RecordStore store = RecordStore.openRecordStore(this.storeName, true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

			while(enumeration.hasNextElement()) {
				int id = enumeration.nextRecordId();
				byte[] record = store.getRecord(id);
				StoredEntry entry = new StoredEntry(id, record);
				this.entries.addElement(entry);
			}

			enumeration.destroy();
			store.closeRecordStore();
			// Record order from the enumeration is not defined, so the list is sorted once after
			// loading.
			this.sortEntries();
		} catch (Exception e) {
		}
	}

	public static final void swap(Vector vector, int first, int second) {
		Object firstItem = vector.elementAt(first);
		Object secondItem = vector.elementAt(second);
		vector.setElementAt(secondItem, first);
		vector.setElementAt(firstItem, second);
	}

	// Insertion sort: expired entries sink, then higher visit counts first, ties by the sort mode.
	private void sortEntries() {
		// With fewer than two entries no pair is compared, so the clock is read only when needed.
		int size = this.entries.size();
		long now = 0L;
		if(size > 1) {
			now = System.currentTimeMillis();
		}

		for(int i = 0; i < size; ++i) {
			// Every pair from i down to the front is compared with no early stop. For example,
			// visit counts [2, 5] swap to [5, 2]. With equal counts, mode 0 puts the latest access
			// first, mode 1 the oldest, and mode 10 sorts by label ignoring case; other modes keep
			// the current order.
			for(int j = i; j > 0; --j) {
				StoredEntry current = (StoredEntry)this.entries.elementAt(j);
				StoredEntry previous = (StoredEntry)this.entries.elementAt(j - 1);
				// An expired entry in front is swapped back whatever the visit counts, so expired
				// entries end up at the tail.
				if(previous.expiresAt != 0L && now >= previous.expiresAt) {
					swap(this.entries, j, j - 1);
				} else if(current.visitCount > previous.visitCount) {
					swap(this.entries, j, j - 1);
				} else if(current.visitCount == previous.visitCount) {
					switch(this.sortMode) {
					case 0:
						if(current.lastAccess > previous.lastAccess) {
							swap(this.entries, j, j - 1);
						}
						break;
					case 1:
						if(current.lastAccess < previous.lastAccess) {
							swap(this.entries, j, j - 1);
						}
						break;
					case 10:
						if(current.label.toLowerCase().compareTo(previous.label.toLowerCase()) < 0) {
							swap(this.entries, j, j - 1);
						}
					}
				}
			}
		}

	}

	public final void touch() {
		this.lastUpdate = System.currentTimeMillis();
	}

	/**
	 * Fills data only in entries that have none and whose title or url equals the key, saving each
	 * one changed; a null key matches nothing.
	 */
	public final void attachData(String key, byte[] data) {
		try {
			for(int i = 0; key != null && i < this.entries.size(); ++i) {
				StoredEntry entry;
				if((entry = (StoredEntry)this.entries.elementAt(i)) != null && (key.equals(entry.title) || key.equals(entry.url)) && entry.data == null) {
					entry.data = data;
					this.saveEntry(entry);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Overwrites the existing record with the entry's current bytes, so entry.id must already come
	 * from addRecord or the load.
	 */
	private void saveEntry(StoredEntry entry) {
		try {
			byte[] bytes = entry.toBytes();
			RecordStore store = RecordStore.openRecordStore(this.storeName, true);
			store.setRecord(entry.id, bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void insertEntry(StoredEntry entry) {
		try {
			byte[] bytes = entry.toBytes();
			RecordStore store = RecordStore.openRecordStore(this.storeName, true);
			// Runs before addRecord so the store never grows past maxEntries.
			this.trimToLimit(store);
			entry.id = store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
			// The list only gets the entry after the record write succeeds. Sorting then moves it
			// to its ranked position.
			this.entries.insertElementAt(entry, 0);
			this.sortEntries();
		} catch (Exception e) {
		}
	}

	public final void updateEntry(int index, String title, String url) {
		// An empty title falls back to the url. A url longer than 256 characters gives a
		// 255-character title: a 300-character url yields 255, while one of exactly 256 keeps all
		// 256.
		if(title == null || title.length() < 1) {
			title = url;
			if(url.length() > 256) {
				title = title.substring(0, 255);
			}
		}

		if(url != null && url.length() >= 1) {
			StoredEntry entry = (StoredEntry)this.entries.elementAt(index);
			entry.title = title;
			entry.url = url;
			// Sorting can move the entry, so index may no longer point at it after this line.
			this.sortEntries();

			try {
				this.saveEntry(entry);
				this.touch();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * An out-of-range index is ignored. Only a counted visit raises visitCount, the main sort key,
	 * while every call refreshes lastAccess.
	 */
	public final void recordVisit(int index, boolean countVisit) {
		int size = this.entries.size();
		if(index >= 0 && index < size) {
			StoredEntry entry = (StoredEntry)this.entries.elementAt(index);
			entry.lastAccess = System.currentTimeMillis();
			if(countVisit) {
				++entry.visitCount;
			}

			this.sortEntries();

			try {
				this.saveEntry(entry);
				this.touch();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * The title is compared ignoring case, but the url is compared as stored against the
	 * lowercased text.
	 */
	public final int findIndex(String text) {
		text = text.toLowerCase();

		for(int i = 0; i < this.entries.size(); ++i) {
			if(this.getTitle(i).toLowerCase().equals(text) || this.getUrl(i).equals(text)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Both title and url are compared ignoring case, and the first match in sorted order wins.
	 */
	public final int findIndexExact(String title, String url) {
		title = title.toLowerCase();
		url = url.toLowerCase();
		int size = this.entries.size();

		for(int i = 0; i < size; ++i) {
			StoredEntry entry;
			if((entry = (StoredEntry)this.entries.elementAt(i)) != null && entry.title.toLowerCase().equals(title) && entry.url.toLowerCase().equals(url)) {
				return i;
			}
		}

		return -1;
	}

	public final int addTimed(String url, long expiresAt) {
		// Mode 1 replaces any entry with the same title and url.
		return this.addEntryFull("title:" + url, url, 1, (byte[])null, 0, false, (String)null, expiresAt);
	}

	public final int addEntry(String title, String url, int mode, byte[] data, int flags, boolean pinned) {
		return this.addEntryFull(title, url, mode, data, flags, pinned, (String)null, 0L);
	}

	/**
	 * Returns null only if the constructor throws. If insertEntry fails, the entry is still
	 * returned but is not in the list.
	 */
	public final Object createEntry(String title, byte kind) {
		StoredEntry entry = null;

		try {
			entry = new StoredEntry(title, kind);
			this.insertEntry(entry);
			this.touch();
		} catch (Exception e) {
		}

		return entry;
	}

	public final void removeEntry(Object entry) {
		// An entry not in the list gives index -1, which removeAt turns into a swallowed
		// exception, so nothing is removed.
		this.removeAt(this.entries.indexOf(entry));
	}

	public final int getEntryId(Object entry) {
		return ((StoredEntry)entry).id;
	}

	/**
	 * Maps field codes to string fields; an unknown code gives null.
	 */
	public final String getStringField(Object item, int field) {
		StoredEntry entry = (StoredEntry)item;
		switch(field) {
		case 2:
			return entry.title;
		case 3:
			return entry.url;
		case 23:
			return entry.group;
		case 25:
			return entry.icon;
		case 26:
			return entry.summary;
		case 28:
			return entry.note;
		default:
			return null;
		}
	}

	/**
	 * An unknown code gives -1, which cannot be told apart from a stored -1.
	 */
	public final int getIntField(Object item, int field) {
		StoredEntry entry = (StoredEntry)item;
		switch(field) {
		case 20:
			return entry.typeByte;
		case 21:
			return entry.rank;
		case 22:
			return entry.score;
		case 27:
			return entry.level;
		case 31:
			return entry.weight;
		default:
			return -1;
		}
	}

	/**
	 * Byte fields keep only the low eight bits: a value of 300 is stored as 44. An unknown code
	 * changes nothing, but the entry is still saved when save is true.
	 */
	public final void setIntFieldAndSave(Object item, int field, int value, boolean save) {
		StoredEntry entry;
		if((entry = (StoredEntry)item) == null) {
			return;
		} else {
			switch(field) {
			case 20:
				entry.typeByte = (byte)value;
				break;
			case 21:
				entry.rank = value;
				break;
			case 22:
				entry.score = value;
				break;
			case 27:
				entry.level = (byte)value;
				break;
			case 31:
				entry.weight = value;
			}

			if(save) {
				this.saveAndTouch(entry);
			}

		}
	}

	/**
	 * Same mapping as setIntFieldAndSave, but the entry is always saved.
	 */
	public final void setIntFieldSave(Object item, int field, int value) {
		StoredEntry entry;
		if((entry = (StoredEntry)item) == null) {
			return;
		} else {
			switch(field) {
			case 20:
				entry.typeByte = (byte)value;
				break;
			case 21:
				entry.rank = value;
				break;
			case 22:
				entry.score = value;
				break;
			case 27:
				entry.level = (byte)value;
				break;
			case 31:
				entry.weight = value;
			}

			this.saveAndTouch(entry);
		}
	}

	public final void setStringFieldSave(Object item, int field, String value) {
		StoredEntry entry;
		if((entry = (StoredEntry)item) == null) {
			return;
		} else {
			switch(field) {
			case 2:
				entry.title = value;
				break;
			case 3:
				entry.url = value;
				break;
			case 23:
				entry.group = value;
				break;
			case 25:
				entry.icon = value;
				break;
			case 26:
				entry.summary = value;
				break;
			case 28:
				entry.note = value;
			}

			this.saveAndTouch(entry);
		}
	}

	private void saveAndTouch(StoredEntry entry) {
		try {
			this.saveEntry(entry);
			this.touch();
		} catch (Exception e) {
		}
	}

	public final Object getEntry(int index) {
		return this.entries.elementAt(index);
	}

	/**
	 * Returns -1 for a missing url. In mode 0 an existing match (same title and url, ignoring
	 * case) returns its list index rather than a record id and adds nothing. In mode 1 the match
	 * is removed and replaced by a new entry that keeps the old data when none is given. Any other
	 * mode always adds.
	 */
	public final int addEntryFull(String title, String url, int mode, byte[] data, int flags, boolean pinned, String type, long expiresAt) {
		if(url != null && url.length() >= 1) {
			if(title == null || title.length() < 1) {
				title = url;
				if(url.length() > 256) {
					title = title.substring(0, 255);
				}
			}

			StoredEntry replaced = null;
			int existing;
			if(mode == 0) {
				if((existing = this.findIndexExact(title, url)) != -1) {
					return existing;
				}
			} else if(mode == 1 && (existing = this.findIndexExact(title, url)) != -1) {
				// Mended: a reference test title != url skipped this whenever the title was the url
				// itself (typed urls, untitled pages), so each such add made a duplicate.
				replaced = (StoredEntry)this.entries.elementAt(existing);
				this.removeAt(existing);
			}

			StoredEntry entry = null;

			try {
				// A flags value of -1 is replaced by 65537.
				entry = new StoredEntry(title, url, System.currentTimeMillis(), data == null && replaced != null?replaced.data:data, flags == -1?65537:flags, pinned, type, expiresAt);
				this.insertEntry(entry);
				this.touch();
			} catch (Exception e) {
			}

			return entry.id;
		} else {
			return -1;
		}
	}

	// Once the limit is reached, re-sorts with mode 0 and evicts the last unprotected entry.
	private void trimToLimit(RecordStore store) throws Exception {
		int count = 0;
		if(this.storeName.equals("previousAddresses")) {
			for(int i = 0; i < this.size(); ++i) {
				((Boolean)this.getField(13, i)).booleanValue();
			}
		}

		// Each pass re-sorts with mode 0 so the least visited and least recent entries are at the
		// tail, then restores the caller's mode.
		while(this.maxEntries > 0 && this.entries.size() >= this.maxEntries) {
			int savedSortMode = this.sortMode;
			this.sortMode = 0;
			this.sortEntries();
			int last;
			StoredEntry candidate;

			// Walks back from the tail past protected entries: a flagged entry with a non-null
			// title other than "VelvavioNeverSave". For example, in [free, protected, protected],
			// last moves 2→1→0 and entry 0 is evicted.
			for(int i = last = this.entries.size() - 1; i >= 0 && (candidate = (StoredEntry)this.entries.elementAt(i)).title != null && !candidate.title.equals("VelvavioNeverSave") && candidate.flagged; --i) {
				last = i > 0 ? i - 1 : this.entries.size() - 1;
			}

			// Removes the chosen element (the final index when every entry is protected), so each
			// pass shrinks the list by one until it is below the limit.
			this.deleteEntry(store, last);
			this.sortMode = savedSortMode;
		}

	}

	/**
	 * The in-memory list is emptied even if the store could not be cleared.
	 */
	public final void clear() {
		try {
			RecordStore store = RecordStore.openRecordStore(this.storeName, true);
			clearStore(store);
			store.closeRecordStore();
		} catch (Exception e) {
		}

		this.entries.removeAllElements();
		this.touch();
	}

	public final int size() {
		return this.entries.size();
	}

	public final boolean isEmpty() {
		return this.entries.isEmpty();
	}

	/**
	 * True when the url contains "type=webapp"; a null url or bad index gives false.
	 */
	public final boolean isWebApp(int index) {
		String url;
		return (url = this.getUrl(index)) != null && url.indexOf("type=webapp") >= 0;
	}

	public final String getUrl(int index) {
		return (String)this.getField(3, index);
	}

	/**
	 * True for any index with a url unless its type is "web-apps". An entry with no type counts as
	 * navigable.
	 */
	public final boolean isNavigable(int index) {
		boolean navigable = false;
		String url;
		if((url = this.getUrl(index)) != null) {
			navigable = this.size() > 0 && index >= 0;
			String type = this.getType(index);
			if(navigable && type != null) {
				return !type.equals("web-apps");
			}
		}

		return navigable;
	}

	public final boolean hasUrl(int index) {
		String url;
		return (url = this.getUrl(index)) != null && this.size() > 0 && index >= 0;
	}

	/**
	 * The entry leaves the list before its record is deleted. Callers supply an open store and
	 * close it themselves.
	 */
	private void deleteEntry(RecordStore store, int index) throws Exception {
		StoredEntry entry = (StoredEntry)this.entries.elementAt(index);
		this.entries.removeElementAt(index);
		store.deleteRecord(entry.id);
	}

	/**
	 * A bad index throws inside the try and is swallowed, so nothing changes.
	 */
	public final void removeAt(int index) {
		try {
			RecordStore store = RecordStore.openRecordStore(this.storeName, true);
			this.deleteEntry(store, index);
			this.touch();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public final void removeWebApps() {
		try {
			RecordStore store = RecordStore.openRecordStore(this.storeName, true);
			int index = 0;

			// The index advances only when nothing was removed, since a removal shifts the next
			// entry into the current slot.
			while(index < this.entries.size()) {
				if(this.getUrl(index).indexOf("type=webapp") != -1) {
					this.removeAt(index);
				} else {
					++index;
				}
			}

			this.touch();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public final String getType(int index) {
		return (String)this.getField(19, index);
	}

	public final String getTitle(int index) {
		return (String)this.getField(2, index);
	}

	public final StoredEntry getEntryObject(int index) {
		return (StoredEntry)this.getField(24, index);
	}

	public final Image[] getIcons() {
		return (Image[])this.getFieldArray(7);
	}

	/**
	 * Out-of-range indexes give null instead of throwing.
	 */
	public final Image getImage(int index, int width, int height) {
		int size = this.entries.size();
		if(index >= 0 && index < size) {
			StoredEntry entry = (StoredEntry)this.entries.elementAt(index);
			return entry.getImage(width, height);
		} else {
			return null;
		}
	}

	public final String[] getUrls() {
		return (String[])this.getFieldArray(3);
	}

	/**
	 * Sets the flag that isFlagged reads (BrowserMenu marks an edited bookmark with it); an
	 * out-of-range index is ignored.
	 */
	public final void setFlag(int index, boolean flagged) {
		if(index >= 0 && index < this.entries.size()) {
			StoredEntry entry = (StoredEntry)this.entries.elementAt(index);
			entry.flagged = flagged;
			this.saveAndTouch(entry);
		}
	}

	/**
	 * Unlike other getters, this unboxes directly, so it relies on the index being in range.
	 */
	public final boolean isFlagged(int index) {
		Boolean flagged = (Boolean)this.getField(13, index);
		return flagged.booleanValue();
	}

	/**
	 * Finds the entry by label ignoring case. It updates the title and access time, and only ever
	 * sets pinned to true, never clears it. With no match, a new entry is inserted, subject to the
	 * size limit.
	 */
	public final void upsert(String title, String label, boolean pin) {
		int index;
		StoredEntry entry;
		if((index = this.indexOfKey(10, label)) >= 0) {
			entry = (StoredEntry)this.entries.elementAt(index);
			if(!title.equals((String)this.getField(2, index))) {
				entry.title = title;
			}

			if(pin) {
				entry.pinned = true;
			}

			entry.lastAccess = System.currentTimeMillis();
			this.saveEntry(entry);
			this.sortEntries();
		} else {
			entry = new StoredEntry(title, label, System.currentTimeMillis(), pin);
			this.insertEntry(entry);
		}
	}

	/**
	 * Finds the entry by title. It saves and re-sorts only when the label actually differs;
	 * otherwise it inserts a new entry.
	 */
	public final void updateLabel(String title, String label) {
		int index;
		StoredEntry entry;
		if((index = this.indexOfKey(2, title)) >= 0) {
			entry = (StoredEntry)this.entries.elementAt(index);
			if(!label.equals((String)this.getField(10, index))) {
				entry.label = label;
				this.saveEntry(entry);
				this.sortEntries();
			}
		} else {
			entry = new StoredEntry(title, label);
			this.insertEntry(entry);
		}
	}

	/**
	 * String values are lowercased before StoredEntry.matches is called. Returns null for an empty
	 * list or no matches. When every entry matches, the full-size array is returned as is;
	 * otherwise it is cut to size. For example, 5 entries with matches at 1 and 3 give [1, 3].
	 */
	public final int[] findMatching(int field, Object value) {
		int size;
		if((size = this.entries.size()) < 1) {
			return null;
		} else {
			if(value instanceof String) {
				value = ((String)value).toLowerCase();
			}

			int count = 0;
			int[] indices = new int[size];

			for(int i = 0; i < size; ++i) {
				StoredEntry entry;
				if((entry = (StoredEntry)this.entries.elementAt(i)).matches(field, value)) {
					indices[count] = i;
					++count;
				}
			}

			if(count == size) {
				return indices;
			} else if(count > 0) {
				int[] result = new int[count];

				for(size = 0; size < count; ++size) {
					result[size] = indices[size];
				}

				return result;
			} else {
				return null;
			}
		}
	}

	/**
	 * Among entries whose keywords match, the last one with an equal title is updated in place,
	 * without re-sorting. If none match, a new entry is inserted and sorted.
	 */
	public final void storeEntry(String keywords, String title, String label, String category) {
		keywords = keywords.toLowerCase();
		int found = -1;
		int[] matches;
		int i;
		if((matches = this.findMatching(8, keywords)) != null) {
			for(i = 0; i < matches.length; ++i) {
				if(title.equals(this.getField(2, matches[i]))) {
					found = matches[i];
				}
			}
		}

		if(found != -1) {
			StoredEntry entry = (StoredEntry)this.entries.elementAt(found);
			entry.title = title;
			entry.label = label;
			entry.category = category;
			entry.lastAccess = System.currentTimeMillis();
			this.saveEntry(entry);
		} else {
			StoredEntry entry = new StoredEntry(keywords, title, label, category, System.currentTimeMillis());
			this.insertEntry(entry);
		}
	}

	public final void removeByKey(String keywords) {
		int[] matches;
		if((matches = this.findMatching(8, keywords)) != null) {
			try {
				RecordStore store = RecordStore.openRecordStore(this.storeName, true);

				// highest index first so the remaining indices stay valid
				for(int i = matches.length - 1; i >= 0; --i) {
					this.deleteEntry(store, matches[i]);
				}

				store.closeRecordStore();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Adds hits and time to the entry with a matching title, so repeated calls accumulate. A first
	 * call creates the entry with the given totals.
	 */
	public final void accumulate(String title, int hits, long time) {
		int index = this.indexOfKey(2, title);
		StoredEntry entry;
		if(index != -1) {
			entry = (StoredEntry)this.entries.elementAt(index);
			entry.hits += hits;
			entry.totalTime += time;
			entry.lastAccess = System.currentTimeMillis();
			this.saveEntry(entry);
		} else {
			entry = new StoredEntry(title, hits, time);
			this.insertEntry(entry);
		}
	}

	public final void removeByTitle(String title) {
		int index;
		if((index = this.indexOfKey(2, title)) != -1) {
			this.removeAt(index);
		}
	}

	/**
	 * Urls (field 3) are compared as stored, while titles and labels are compared in lowercase,
	 * with the key lowercased to match. Only fields 2, 3 and 10 read a value from the entry.
	 */
	public final int indexOfKey(int field, Object key) {
		int size;
		if((size = this.entries.size()) < 1) {
			return -1;
		} else {
			if(field != 3 && key instanceof String) {
				key = ((String)key).toLowerCase();
			}

			String value = "";

			for(int i = 0; i < size; ++i) {
				StoredEntry entry = (StoredEntry)this.entries.elementAt(i);
				if(field == 2) {
					value = entry.title.toLowerCase();
				} else if(field == 10) {
					value = entry.label.toLowerCase();
				} else if(field == 3) {
					value = entry.url;
				}

				if(StringUtil.matches((String)key, value, true)) {
					return i;
				}
			}

			return -1;
		}
	}

	/**
	 * Primitive fields come back boxed, field 24 returns the entry itself, and unknown codes or a
	 * bad index give null.
	 */
	public final Object getField(int field, int index) {
		int size = this.entries.size();
		if(index >= 0 && index < size) {
			StoredEntry entry = (StoredEntry)this.entries.elementAt(index);
			switch(field) {
			case 1:
				return new Long(entry.lastAccess);
			case 2:
				return entry.title;
			case 3:
				return entry.url;
			case 6:
				return new Integer(entry.visitCount);
			case 7:
				return entry.getIcon();
			case 8:
				return entry.keywords;
			case 9:
				return entry.category;
			case 10:
				return entry.label;
			case 11:
				return new Boolean(entry.pinned);
			case 13:
				return new Boolean(entry.flagged);
			case 18:
				return new Integer(entry.count);
			case 19:
				return entry.type;
			case 24:
				return entry;
			case 29:
				return new Integer(entry.hits);
			case 30:
				return new Long(entry.totalTime);
			default:
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * The array's element type follows the field, so callers can cast the result to Image[],
	 * String[] and so on. Any code not listed gets a String array.
	 */
	public final Object[] getFieldArray(int field) {
		int size = this.entries.size();
		Object array = null;
		switch(field) {
		case 1:
			array = new Long[size];
			break;
		case 7:
			array = new Image[size];
			break;
		case 11:
			array = new Boolean[size];
			break;
		case 13:
			array = new Boolean[size];
			break;
		case 24:
			array = new StoredEntry[size];
			break;
		default:
			array = new String[size];
		}

		for(int i = 0; i < size; ++i) {
			((Object[])array)[i] = this.getField(field, i);
		}

		return (Object[])array;
	}

	// Labels of the fastfill store, entries matching the key first.
	public static final String[] fastfillLookup(String key) {
		// The shared autofill store is created on first use, with at most 36 entries and sort mode
		// 0.
		if(instance == null) {
			instance = new HistoryStore("Fastfill", 36, 0);
		}

		String[] values;
		if((values = (String[])instance.getFieldArray(10)) != null && key != null) {
			// Unless the key itself starts with "nov-", labels of entries matching "nov-" are
			// blanked so they are left out of the result.
			if(!key.startsWith("nov-")) {
				int[] internal = instance.findMatching(2, "nov-");

				for(int i = 0; internal != null && i < internal.length; ++i) {
					values[internal[i]] = null;
				}
			}

			int resultLength = 0;
			int matchCount = 0;
			int[] matches;
			if((matches = instance.findMatching(2, key)) != null) {
				for(int i = 0; i < matches.length; ++i) {
					int index;
					// Moves each matching label to the front in match order by shifting the others
					// back. For example, [a, b, c, d] with a match at 2 becomes [c, a, b, d].
					if((index = matches[i]) > i) {
						String value = values[index];

						for(int j = index - 1; j >= i; --j) {
							values[j + 1] = values[j];
						}

						values[i] = value;
					}
				}

				if(!key.startsWith("nov-")) {
					StringBuffer marker;
					(marker = new StringBuffer()).append('\u001e');

					for(int i = 0; i < matches.length; ++i) {
						values[i] = (new StringBuffer()).append(values[i]).append(marker.toString()).toString();
					}
				}

				resultLength = matchCount = matches.length;
			}

			if(!key.startsWith("nov-")) {
				// close the gaps left by the cleared entries
				int removed = 0;

				// Starts after the matched block; each null is closed by shifting the tail left
				// and checking the same slot again.
				for(int i = matchCount; i < values.length - removed; ++i) {
					if(values[i] == null) {
						++removed;

						for(int j = i; j < values.length - removed; ++j) {
							values[j] = values[j + 1];
						}

						--i;
					}
				}

				resultLength = values.length - removed;
			}

			// An empty result becomes null; otherwise the array is cut down to the labels kept.
			if(resultLength == 0) {
				values = null;
			} else if(resultLength < values.length) {
				String[] trimmed = new String[resultLength];
				System.arraycopy(values, 0, trimmed, 0, resultLength);
				values = trimmed;
			}
		}

		return values;
	}

	/**
	 * Returns false when the title or value is empty, null or rejected by StringUtil.isValid. It
	 * returns true without storing when skip is set or the value equals "5550100000". By the time
	 * upsert runs, skip is always false, so saved entries are never pinned here.
	 */
	public static final boolean saveFastfill(String title, String value, boolean skip) {
		if(title != null && title.length() != 0 && value != null && value.length() != 0 && StringUtil.isValid(value)) {
			if(skip) {
				return true;
			} else if(value.equals("5550100000")) {
				return true;
			} else {
				if(instance == null) {
					instance = new HistoryStore("Fastfill", 36, 0);
				}

				instance.upsert(title, value, skip);
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Clears the shared autofill store only if it was ever created.
	 */
	public static final void flushInstance() {
		if(instance != null) {
			instance.clear();
		}

	}

	public final void commitSearches() {
		if(instance != null) {
			String key = "novSearch";

			// Each pass removes the found entry from the shared store, so the search is repeated
			// until no title matches "novSearch".
			for(int index = instance.indexOfKey(2, key); -1 != index; index = instance.indexOfKey(2, key)) {
				StoredEntry search;
				String query = (search = (StoredEntry)instance.getEntry(index)).label;
				if(this.indexOfKey(3, query) == -1) {
					StoredEntry entry;
					try {
						// Uses the stored label as both title and url and keeps the original
						// access time; it is skipped when this store already has that url.
						entry = new StoredEntry(query, query, search.lastAccess, (byte[])null, 65537, false, (String)null, 0L);
						this.insertEntry(entry);
					} catch (Exception e) {
					}
				}

				instance.removeAt(index);
			}

			this.sortEntries();
		}
	}
}
