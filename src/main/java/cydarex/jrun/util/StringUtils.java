package cydarex.jrun.util;

/**
 * String helpers shared by the servlet engine.
 *
 */
public class StringUtils
{
  /**
   * Returns true when <var>str</var> matches <var>pattern</var>, in which
   * '*' stands for any run of characters; the match ignores case.
   */
  public static boolean matchString(String pattern, String str)
  {
    if (pattern == null || str == null) return false;
    return match(pattern.toLowerCase(), 0, str.toLowerCase(), 0);
  }

  private static boolean match(String p, int pi, String s, int si)
  {
    while (pi < p.length()) {
      char c = p.charAt(pi);
      if (c == '*') {
        for (int k = s.length(); k >= si; k--) {
          if (match(p, pi + 1, s, k)) return true;
        }
        return false;
      }
      if (si >= s.length() || s.charAt(si) != c) return false;
      pi++;
      si++;
    }
    return si == s.length();
  }

  /**
   * Collapses each run of <var>c</var> to one, so "//a///b" becomes "/a/b".
   */
  public static String removeDuplicates(String str, char c)
  {
    if (str == null) return null;
    StringBuffer sb = new StringBuffer(str.length());
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      if (ch == c && i > 0 && str.charAt(i - 1) == c) continue;
      sb.append(ch);
    }
    return sb.toString();
  }

  /**
   * Returns a header value without its parameters: "text/html; charset=x"
   * gives "text/html". Null stays null.
   */
  public static String stripParamsFromHeader(String header)
  {
    if (header == null) return null;
    int index = header.indexOf(';');
    if (index != -1) header = header.substring(0, index);
    return header.trim();
  }

  /**
   * Sorts the array in place.
   */
  public static void sortStrings(String[] strings)
  {
    java.util.Arrays.sort(strings);
  }
}
