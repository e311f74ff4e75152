package cydarex.jrun;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a specialized exception class used within the JRun framework.
 * The JRunServletException corresponds to an HTTP error, which are
 * queryable via the getErrorCode method.
 *
 */
public class JRunServletException extends ServletException
{
  /**
   * Stored as given and never checked against the HTTP status range.
   */
  private int errorCode;

  /**
   * Constructs a server exception with the given text and
   * the default HTTP error code of 500.
   *
   * @param text Exception text
   */
  public JRunServletException(String text)
  {
    // A null literal selects the (String, Throwable) constructor, so this form gets code 500.
    this(text, null);
  }

  /**
   * Constructs a server exception with the given text and
   * the given HTTP error code.
   *
   * @param text Exception text
   * @param errorCode HTTP error code
   */
  public JRunServletException(String text, int errorCode)
  {
    this(text, null, errorCode);
  }

  /**
   * Constructs a server exception with the given text,
   * containing the given throwable, and with the default
   * HTTP error code of 500.
   *
   * @param text Exception text
   * @param cause Inner throwable, or null if none
   */
  public JRunServletException(String text, Throwable cause)
  {
    // 500 is the default whenever no code is passed.
    this(text, cause, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
  }

  /**
   * Constructs a server exception with the given text,
   * containing the given throwable, and with the given
   * HTTP error code.
   *
   * @param text Exception text
   * @param cause Inner throwable, or null if none
   * @param errorCode HTTP error code
   */
  public JRunServletException(String text, Throwable cause, int errorCode)
  {
    // The cause goes to ServletException as its root cause.
    super(text, cause);
    this.errorCode = errorCode;
  }

  /**
   * Return this exception's HTTP error code.
   * 
   * @return HTTP error code
   */
  public int getErrorCode()
  {
    return errorCode;
  }
}
