package cydarex.jrun.util;

import java.util.Hashtable;

/**
 * Maps the MIME (IANA) names of character encodings to the names Java knows
 * them by.
 *
 */
public class MIME2Java
{
  private static Hashtable table = new Hashtable();

  static {
    String[] pairs = {
      "UTF-8", "UTF8", "US-ASCII", "ASCII", "ISO-8859-1", "ISO8859_1",
      "ISO-8859-2", "ISO8859_2", "ISO-8859-5", "ISO8859_5", "ISO-8859-7", "ISO8859_7",
      "ISO-8859-9", "ISO8859_9", "ISO-8859-15", "ISO8859_15", "SHIFT_JIS", "SJIS",
      "EUC-JP", "EUC_JP", "EUC-KR", "EUC_KR", "ISO-2022-JP", "ISO2022JP",
      "GB2312", "GB2312", "BIG5", "Big5", "KOI8-R", "KOI8_R",
      "WINDOWS-1252", "Cp1252", "WINDOWS-1251", "Cp1251", "UTF-16", "UTF-16",
    };
    for (int i = 0; i < pairs.length; i += 2) table.put(pairs[i], pairs[i + 1]);
  }

  /**
   * Returns the Java name of the MIME encoding <var>mime</var>, or
   * <var>mime</var> itself when it is not in the table.
   */
  public static String convert(String mime)
  {
    if (mime == null) return null;
    String java = (String)table.get(mime.trim().toUpperCase());
    return java == null ? mime : java;
  }
}
