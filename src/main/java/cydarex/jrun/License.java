package cydarex.jrun;

/**
 * The licence service, found through <code>jrun.License</code>; services
 * refuse to start without one.
 *
 */
public interface License
{
  /**
   * The number of requests that may run at once; 0 means no cap.
   */
  public int getMaxConcurrency();
}
