/*
 * Static language tables, one entry each, indexed together by the locale index of a
 * BrowserSettings source.
 */
package unnamed;

public final class LanguageSettings {
   public static String[] languageCodes = new String[]{"en"};
   public static String[] languageNames = new String[]{"English"};
   public static String[] textDirections = new String[]{"LTR"};
   public static String[] unicodeRanges = new String[]{"[0020-00FF]"};
   public static BrowserSettings localeSource = null;

   public static final void setLocaleSource(BrowserSettings settings) {
      localeSource = settings;
   }

   /**
    * setLocaleSource must run first, and the index must be 0 because each table holds one entry.
    */
   public static final String getLanguageCode() {
      int index = localeSource.getLocaleIndex(false);
      return languageCodes[index];
   }
}
