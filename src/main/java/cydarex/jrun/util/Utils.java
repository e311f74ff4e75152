package cydarex.jrun.util;

/**
 * Facts about the running VM.
 *
 */
public class Utils
{
  /**
   * The VM's version as a number: 1.2 gives 100200, 1.3.1 gives 100301
   * and 17 gives 1700000.
   */
  public static int getVMVersion()
  {
    String version = System.getProperty("java.specification.version", "1.0");
    int[] parts = new int[3];
    java.util.StringTokenizer st = new java.util.StringTokenizer(version, "._-");
    for (int i = 0; i < 3 && st.hasMoreTokens(); i++) {
      try {
        parts[i] = Integer.parseInt(st.nextToken());
      } catch (NumberFormatException e) {
        break;
      }
    }
    return parts[0] * 100000 + parts[1] * 100 + parts[2];
  }
}
