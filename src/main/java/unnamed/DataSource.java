package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class DataSource
{
  /**
   * Shared by every instance; resolveItemField reuses it for each text read, so text is capped by
   * its length of 256.
   */
  private static char[] charBuffer = new char[256];
  /**
   * Selects the resolver in getValue and the branch in getCount and getSize: 0 stored entries, 1
   * focused item, 2 vars table, 3 current downloads, 4 past downloads, 5 download snapshot.
   */
  private final int sourceType;
  private final String sourcePrefix;
  private final Object source;
  private final String subPath;
  /**
   * Stays -1 unless the path has a query, and isPaged reports false in that case.
   */
  private int pageIndex = -1;
  private int pageSize = 0;
  public int itemIndex;
  public Hashtable extras;
  /**
   * Number of slots filled at the front of the int[] source for kinds 3 and 4; the remaining slots
   * stay zero, and getCount reports only this value.
   */
  private int filteredCount = 0;
  
  // Hashes a field name into the numeric key used by the field resolvers.
  private int computeKey(String key) {
    // Keys shorter than four characters give -1, which matches no resolver case.
    if (key == null || key.length() < 4)
      return -1;
    // For example "abcd" gives 97*99 + 100 + 4 = 9707; different names can share a key.
    return key.charAt(0) * key.charAt(2) + key.charAt(3) + key.length();
  }
  
  public DataSource(HtmlPage page, String path) throws Exception {
    Object obj = null;
    Object prefix = null;
    int t = 0;
    int[] ids;
    int i;
    if (path.startsWith("device://favorites")) {
      obj = AppState.getInstance().getBookmarks();
      prefix = "device://favorites";
      t = 0;
      path = path.substring("device://".length());
    } else if (path.startsWith("device://history")) {
      obj = AppState.getInstance().getHistory();
      prefix = "device://history";
      t = 0;
      path = path.substring("device://".length());
    } else if (path.startsWith("device://featured")) {
      obj = AppState.getInstance().getFeatured();
      prefix = "device://featured";
      t = 0;
      path = path.substring("device://".length());
    } else if (path.startsWith("document.actionablefield")) {
      obj = page.focusedItem;
      prefix = "document.actionablefield";
      t = 1;
    } else if (path.startsWith("download.current")) {
      DownloadManager dm = DownloadManager.getInstance();
      // Both download branches read each id's type from the static snapshot, which only a
      // "download" source refreshes, so the split follows that snapshot.
      ids = dm.getAllIds();
      int[] all = new int[dm.size()];
      for (i = 0; i < all.length; i++) {
        byte type = getType(ids[i]);
        // Types 2 to 5 form the current set; the history branch below takes every other type, so
        // each id lands in exactly one set.
        if (type == 2 || type == 3 || type == 4 || type == 5) {
          all[(this.filteredCount++)] = ids[i];
        }
      }
      
      obj = all;
      prefix = "download.current";
      t = 3;
    } else if (path.startsWith("download.history")) {
      DownloadManager dm = DownloadManager.getInstance();
      ids = dm.getAllIds();
      int[] all = new int[dm.size()];
      for (i = 0; i < all.length; i++) {
        byte type = getType(ids[i]);
        if (type != 2 && type != 3 && type != 4 && type != 5) {
          all[(this.filteredCount++)] = ids[i];
        }
      }
      
      obj = all;
      prefix = "download.history";
      t = 4;
    } else if (path.startsWith("download")) {
      obj = new Object();
      prefix = "download";
      t = 5;
      initCache();
    }
    else if (path.startsWith("document.vars.")) {
      // The text after the prefix names the page table and also becomes sourcePrefix.
      prefix = path.substring("document.vars.".length());
      obj = page.getCachedTable((String)prefix);
      t = 2;
    }
    
    // A path that matches no prefix, or a lookup that yields null, ends construction here.
    if (obj == null) {
      throw new Exception("Bad DataSource");
    }
    
    sourcePrefix = ((String)prefix);
    sourceType = t;
    source = obj;
    
    int index = path.indexOf('/');
    int queryStart;
    // With "favorites/work?pg=1&sz=5" the slash is at 9 and the '?' at 14, so subPath is "work"; a
    // slash only after the '?' gives no subpath.
    if ((queryStart = path.indexOf('?')) != -1) {
      subPath = ((index == -1) || (index > queryStart) ? null : path.substring(index + 1, queryStart));
      Hashtable params = StringUtil.parseQuery(path);
      // If either pg or sz is absent, Integer.parseInt gets null and throws NumberFormatException.
      pageIndex = Integer.parseInt((String)params.get("pg"));
      pageSize = Integer.parseInt((String)params.get("sz"));
    }
    else {
      subPath = (index == -1 ? null : path.substring(index + 1));
    }
  }
  
  /**
   * Reads the field for the current itemIndex; kind 2 ignores itemIndex and looks up the raw name,
   * while kind 5 has no case and so depends on extras alone.
   */
  public final String getValue(String key) {
    int id = computeKey(key);
    String result = null;
    switch (sourceType) {
    case 0: 
      result = resolveProperty(id);
      break;
    case 1: 
      result = resolveItemField(id);
      break;
    case 2: 
      if (source == null)
        return "";
      result = (String)((Hashtable)source).get(key);
      break;
    case 3: 
      result = resolveDownloadField(id);
      break;
    case 4: 
      result = resolveHistoryField(id);
      break;
    case 6: 
      result = getListField(id);
    }
    
    // Extras act as a fallback only when the resolver yields null, so they cannot override a
    // resolved value.
    if ((result == null) && (extras != null))
      result = (String)extras.get(key);
    return result;
  }
  
  public final boolean isChanged() {
    if (sourceType == 0) {
      StoredEntry entry;
      // True when the entry's type differs from subPath, with a null subPath matching only a null
      // type.
      if ((entry = ((HistoryStore)source).getEntryObject(itemIndex)) != null) {
        if (((subPath == null) && (entry.type != null)) || ((subPath != null) && (!subPath.equals(entry.type))))
        {
          return true;
        }
        return false;
      }
    }
    
    return false;
  }
  
  public final int getCount() {
    switch (sourceType) {
    case 2: 
      return 1;
    case 0: 
      return ((HistoryStore)source).size();
    case 1: 
      // For the focused item the count is its child count, which resolveItemField indexes by
      // itemIndex.
      return ((HtmlNode)source).getChildCount();
    case 6: 
      return ((Vector)source).size();
    case 3: 
    case 4: 
      return filteredCount;
    case 5: 
      return countDownloads();
    }
    return 0;
  }
  
  public final long getSize() {
    switch (sourceType) {
    case 2: 
      // Kinds 2 and 6 report the largest long; kinds 3 and 4 report the snapshot time, and other
      // kinds with no case give 1.
      return Long.MAX_VALUE;
    case 0: 
      return ((HistoryStore)source).lastUpdate;
    case 5: 
      return DownloadManager.getInstance().getTotalBytes();
    case 6: 
      return Long.MAX_VALUE;
    case 3: 
    case 4: 
      return getCacheTime();
    }
    return 1L;
  }
  
  public final long getTimestamp() {
    switch (sourceType) {
    case 5: 
      return getCacheTime();
    }
    return System.currentTimeMillis();
  }
  
  public final int getStartIndex() {
    // With pg=2 and sz=10 the range is 20 to 30, end exclusive.
    return pageIndex * pageSize;
  }
  
  public final int getEndIndex() {
    return (pageIndex + 1) * pageSize;
  }
  
  public final boolean isPaged() {
    return (pageIndex != -1) && (pageSize > 0);
  }
  
  private String resolveItemField(int id) {
    HtmlNode field = (HtmlNode)source;
    
    switch (id) {
    case 7669: 
      // readChars fills the shared buffer and returns the count to use; the string copies only
      // that many characters.
      int len = field.readChars(itemIndex, charBuffer);
      return new String(charBuffer, 0, len);
    
    case 8160: 
      return field.hasFlag(itemIndex) ? "selectedItem" : "";
    
    case 6612: 
      return field.hasFlag(itemIndex) ? "1" : "0";
    
    case 7198: 
      return Integer.toString(itemIndex);
    }
    
    return null;
  }
  
  private String resolveProperty(int id)
  {
    StoredEntry item = null;
    
    item = ((HistoryStore)source).getEntryObject(itemIndex);
    
    if (item == null) {
      return null;
    }
    switch (id) {
    case 8153: 
      if (item.data != null) {
        // Entries with data get an icon name built from prefix and index, and those without fall
        // back to a fixed image name.
        if (sourcePrefix == "device://favorites")
          return "bookmark-favicon" + itemIndex;
        if (sourcePrefix == "device://history")
          return "history-favicon" + itemIndex;
        if (sourcePrefix == "device://featured")
          return "featured-favicon" + itemIndex;
        return null;
      }
      return "icon.png";
    case 8862: 
      if (sourcePrefix == "device://favorites")
        return "mwl.execBrowserCommand('49', '" + itemIndex + "');";
      return null;
    case 9204: 
      if (sourcePrefix == "device://favorites")
        return "mwl.execBrowserCommand('48', '" + itemIndex + "');";
      return null;
    case 8169: 
      return item.type;
    case 9073: 
      return item.title;
    case 9894: 
      return item.url;
    case 8183: 
      return item.data != null ? "shown" : "hidden";
    case 8512: 
      // Favorites set bit 16 and history sets bit 17, so favorites index 5 gives 65541 and history
      // index 5 gives 131077.
      if (sourcePrefix == "device://favorites")
        return Integer.toString(0x10000 | itemIndex);
      if (sourcePrefix == "device://history")
        return Integer.toString(0x20000 | itemIndex);
      return Integer.toString(itemIndex);
    }
    
    return null;
  }
  
  private String resolveDownloadField(int id) {
    // itemIndex must be below filteredCount, or it reads an unfilled zero slot or goes past the
    // end of the array.
    int downloadID = ((int[])source)[itemIndex];
    DownloadManager dm = DownloadManager.getInstance();
    byte type = getType(downloadID);
    
    switch (id) {
    case 7722: 
      return buildActionCommand(type, downloadID);
    case 8019: 
      return buildStateCommand(type, downloadID);
    case 8423: 
      // Type 4 with attempts above zero gives "progressive", type 5 gives "paused", and anything
      // else gives "continuous".
      return (type == 4) && (dm.getAttempts(downloadID) > 0) ? "progressive" : type == 5 ? "paused" : "continuous";
    
    case 8415: 
      return MessageStrings.getString(86) + " " + formatSize(dm.getAttempts(downloadID));
    
    case 8424: 
      return getStateCode(type, downloadID);
    
    case 6914: 
      return getTitle(downloadID);
    case 7115: 
      if (dm.isCurrent(downloadID))
        return "YouTube Clip";
      return dm.getSaveFolder(downloadID);
    case 7417: 
      return Integer.toString(downloadID);
    }
    
    return null;
  }
  
  private String resolveHistoryField(int id) {
    int downloadID = ((int[])source)[itemIndex];
    DownloadManager dm = DownloadManager.getInstance();
    byte type = getType(downloadID);
    
    switch (id) {
    case 8019: 
      return type == 6 ? "mwl.execBrowserCommand('74'," + "'" + Integer.toString(downloadID) + "');" : "";
    case 7115: 
      if (dm.isCurrent(downloadID))
        return "Youtube Clip";
      return dm.getSaveFolder(downloadID);
    case 8423: 
      return type == 21 ? "text_grey" : "continuous";
    case 8415: 
      // Types 7, 21, 8 and 10 take fixed message strings; any other type shows message 85 followed
      // by the formatted attempt count.
      return type == 7 ? MessageStrings.getString(92) : type == 21 ? MessageStrings.getString(94) : type == 8 ? MessageStrings.getString(90) : type == 10 ? MessageStrings.getString(118) : new StringBuffer().append(MessageStrings.getString(85)).append(" ").append(formatSize(dm.getAttempts(downloadID))).toString();
    
    case 7722: 
      return buildActionCommand(type, downloadID);
    case 6914: 
      return getTitle(downloadID);
    case 7417: 
      return Integer.toString(downloadID);
    case 8376: 
      // Empty only for a type-6 record on the memory card that is not current; every other record
      // gets "hidden".
      return (type != 6) || (!dm.isInMemoryCard(downloadID)) || (dm.isCurrent(downloadID)) ? "hidden" : "";
    case 8424: 
      return getStateCode(type, downloadID);
    }
    
    return null;
  }
  
  /**
   * The type sets a base code, and isCurrent then overrides it: 7 for type 6 and 6 for any other
   * type.
   */
  private static final String getStateCode(int type, int downloadID) {
    DownloadManager dm = DownloadManager.getInstance();
    int state = 0;
    switch (type) {
    case 21: 
      state = 5;
      break;
    case 2: 
    case 3: 
    case 4: 
      state = dm.isVisible(downloadID) ? 1 : 0;
      break;
    case 7: 
      state = 4;
      break;
    case 5: 
      state = 2;
      break;
    case 10: 
      state = 4;
      break;
    case 6: 
      state = 3;
    }
    
    if (dm.isCurrent(downloadID)) {
      state = type == 6 ? 7 : 6;
    }
    return Integer.toString(state);
  }
  
  /**
   * Types 2 to 4 choose among three commands by visibility and currency, type 5 has its own, and
   * other types give an empty string.
   */
  private static final String buildStateCommand(int type, int downloadID) {
    String s = "";
    switch (type) {
    case 2: 
    case 3: 
    case 4: 
      DownloadManager dm;
      if ((dm = DownloadManager.getInstance()).isVisible(downloadID)) {
        s = new StringBuffer().append("mwl.execBrowserCommand('78','").append(Integer.toString(downloadID)).append("');").toString();
      } else if (dm.isCurrent(downloadID)) {
        s = new StringBuffer().append("mwl.execBrowserCommand('80','").append(Integer.toString(downloadID)).append("');").toString();
      } else
        s = new StringBuffer().append("mwl.execBrowserCommand('71','").append(Integer.toString(downloadID)).append("');").toString();
      break;
    case 5: 
      s = new StringBuffer().append("mwl.execBrowserCommand('79','").append(Integer.toString(downloadID)).append("');").toString();
    }
    
    return s;
  }
  
  /**
   * The command always carries the id and an action; a type with no case keeps -1 unless the
   * record is current.
   */
  private static final String buildActionCommand(int type, int downloadID) {
    int action = -1;
    DownloadManager dm = DownloadManager.getInstance();
    switch (type) {
    case 7: 
    case 8: 
    case 9: 
    case 20: 
    case 10: 
    case 1: 
    case 5: 
      action = 602;
      break;
    
    case 21: 
      action = 604;
      break;
    case 6: 
      action = 601;
      break;
    case 2: 
    case 3: 
    case 4: 
      action = 600;
      if (!dm.isVisible(downloadID))
        action = 603;
      break;
    }
    
    if (dm.isCurrent(downloadID))
      action = type == 6 ? 605 : 604;
    String s;
    return s = new StringBuffer().append("mwl.execBrowserCommand('77','").append(Integer.toString(downloadID)).append("','").append(action).append("');").toString();
  }
  
  private String getTitle(int downloadID) {
    DownloadManager dm = DownloadManager.getInstance();
    switch (getType(downloadID)) {
    case 2: 
    case 3: 
      return MessageStrings.getString(166);
    case 4: 
      return new StringBuffer().append(MessageStrings.getString(86)).append(" ").append(formatSize(dm.getAttempts(downloadID))).toString();
    case 5: 
      return new StringBuffer().append(MessageStrings.getString(85)).append(" ").append(formatSize(getFileSize(downloadID))).toString();
    case 6: 
      if (dm.isCurrent(downloadID))
        return MessageStrings.getString(226);
      if (dm.isInMemoryCard(downloadID)) {
        String path = dm.getPath(downloadID);
        // Strips the memory card prefix before turning the slashes into " > " separators.
        return formatPath(path.substring(DownloadManager.memoryCardPath.length(), path.length()));
      }
      // The display name comes from a system property named after the location key plus ".name".
      return formatPath(System.getProperty(new StringBuffer().append(dm.getLocationKey(downloadID)).append(".name").toString()));
    case 7: 
    case 8: 
    case 9: 
    case 10: 
    case 21: 
      return " ";
    }
    return MessageStrings.getString(92);
  }
  
  /**
   * Shared by all instances: each entry is a two-slot array holding status in slot 0 and bytes
   * done in slot 1.
   */
  private static IntKeyTable itemInfoCache = new IntKeyTable(30);
  private static long cacheTime;
  
  // Snapshots status and byte count of every download, keyed by download id.
  private static final void initCache() { DownloadManager dm;
    int[] ids = (dm = DownloadManager.getInstance()).getAllIds();
    int len;
    itemInfoCache = new IntKeyTable(len = ids.length);
    // The time and all entries are read while holding the manager's lock, so the snapshot is taken
    // under that one lock.
    synchronized (dm) {
      cacheTime = System.currentTimeMillis();
      for (int i = 0; i < len; i++) {
        int id = ids[i];
        long[] info = new long[2];
        info[0] = dm.getStatus(id);
        info[1] = dm.getBytesDone(id);
        itemInfoCache.putInt(id, info);
      }
    } }
  
  private static final int countDownloads()
  {
    DownloadManager dm;
    return (dm = DownloadManager.getInstance()).size();
  }
  
  private static final byte getType(int downloadID) {
    long[] info = null;
    long status = -1L;
    try {
      // If the lookup or cast throws, status stays -1, so the type becomes -1 and matches no case
      // in the switches that read it.
      status = (info = (long[])itemInfoCache.getInt(downloadID))[0];
    }
    catch (Exception e) {}
    
    return (byte)(int)status;
  }
  
  public static final int getFileSize(int downloadID) {
    int size = -1;
    long[] info = null;
    try {
      // Slot 1 is narrowed to int, and a failed lookup leaves -1, which formatSize shows as
      // message 343.
      size = (int)(info = (long[])itemInfoCache.getInt(downloadID))[1];
    }
    catch (Exception e) {}
    
    return size;
  }
  
  private static final long getCacheTime() {
    return cacheTime;
  }
  
  private static final String formatSize(int bytes) {
    if (bytes >= 0) {
      if (bytes >= 1024000000) {
        // The long product keeps bytes*10 from overflowing; 1,536,000,000 gives mod 15 and
        // "1.5GB".
        int mod = (int) ((long) bytes * 10 / 1024000000);
        return mod / 10 + "." + mod % 10 + "GB";
      }
      if (bytes >= 1024000) {
        int mod = (int) ((long) bytes * 10 / 1024000);
        return mod / 10 + "." + mod % 10 + "MB";
      }
      if (bytes >= 1024) {
        // Only the whole part is shown: 1536 gives mod 15 and "1KB".
        int mod = bytes * 10 / 1024;
        return mod / 10 + ("KB");
      }
      return bytes + " bytes";
    }
    
    return MessageStrings.getString(343);
  }
  
  private static final String formatPath(String original) {
    if ((original != null) && (original.length() > 0)) {
      char[] src = original.toCharArray();
      StringBuffer result = new StringBuffer();
      int substrStart = 0;
      int substrEnd = src.length;
      // A leading and a trailing slash are dropped, and each inner slash becomes " > ": "/a/b/"
      // gives "a > b". The end shrinks inside the loop, which also ends the scan early.
      for (int i = 0; i < substrEnd; i++) {
        if (src[i] == '/') {
          if (i == 0) {
            substrStart++;
          } else if (i == substrEnd - 1) {
            substrEnd--;
          } else {
            result.append(src, substrStart, i - substrStart);
            result.append(" > ");
            substrStart = i + 1;
          }
        }
      }
      result.append(src, substrStart, substrEnd - substrStart);
      return result.toString();
    }
    // A null or empty path shows message 95 instead.
    return MessageStrings.getString(95);
  }
  
  private String getListField(int aID) {
    Vector list = (Vector)source;
    // An itemIndex out of range gives null, so getValue falls back to extras.
    if ((itemIndex >= 0) && (itemIndex < list.size())) {
      switch (aID) {
      case 8259: 
        return (String)list.elementAt(itemIndex);
      }
    }
    return null;
  }
}
