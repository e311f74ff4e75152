package cydarex.jrun.servlet;

import java.util.Hashtable;

/**
 * The character sets a locale's text may be sent in, preferred first, by
 * locale key such as "fr" or "fr-ca".
 */
class Locale2Charset
{
  private static Hashtable table = new Hashtable();

  static {
    String latin1 = "ISO-8859-1,UTF-8";
    String[] entries = {
      "en", latin1, "fr", latin1, "de", latin1, "it", latin1, "es", latin1, "pt", latin1,
      "nl", latin1, "da", latin1, "sv", latin1, "no", latin1, "fi", latin1, "is", latin1,
      "ca", latin1, "pl", "ISO-8859-2,UTF-8", "cs", "ISO-8859-2,UTF-8", "hu", "ISO-8859-2,UTF-8",
      "ru", "KOI8-R,ISO-8859-5,UTF-8", "el", "ISO-8859-7,UTF-8", "tr", "ISO-8859-9,UTF-8",
      "ja", "Shift_JIS,EUC-JP,ISO-2022-JP,UTF-8", "ko", "EUC-KR,UTF-8",
      "zh", "GB2312,UTF-8", "zh-tw", "Big5,UTF-8", "zh-hk", "Big5,UTF-8",
    };
    for (int i = 0; i < entries.length; i += 2) table.put(entries[i], entries[i + 1].split(","));
  }

  /**
   * Returns the character sets for <var>key</var> ("fr-ca" falls back to
   * "fr"), or null when the language is unknown.
   */
  static String[] lookup(String key)
  {
    if (key == null) return null;
    key = key.toLowerCase();
    String[] charsets = (String[])table.get(key);
    int dash = key.indexOf('-');
    if (charsets == null && dash != -1) charsets = (String[])table.get(key.substring(0, dash));
    return charsets;
  }
}
