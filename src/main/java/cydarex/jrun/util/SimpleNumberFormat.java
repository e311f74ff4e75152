package cydarex.jrun.util;

/**
 * Formats integers as plain decimal text, with no grouping.
 *
 */
public class SimpleNumberFormat
{
  public String format(long value)
  {
    return Long.toString(value);
  }
}
