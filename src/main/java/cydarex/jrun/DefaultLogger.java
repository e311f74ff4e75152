package cydarex.jrun;

import cydarex.jrun.logging.LogEvent;

import java.util.Properties;

/**
 * DefaultLogger is the classic JRun style logger. Every log event causes a message
 * to be printed to stderr.
 *
 */
public class DefaultLogger implements Logger
{
  private boolean debug;
  private boolean error;
  private boolean info;
  private boolean metrics;
  private boolean warning;

  /**
   * Basic constructor.
   */
  public DefaultLogger()
  {
    // By default only warnings and errors are printed.
    warning = true;
    error = true;
    debug = false;
    info = false;
    metrics = false;
  }

  /**
   * Constructs a DefaultLogger which will log messages of the
   * allowed log types. The string will contain the names of the
   * log event types that will be allowed to be logged.
   *
   * @param allowedLogLevel names of log event types to allow
   */
  public DefaultLogger(String allowedLogLevel)
  {
    // Each level is a case-sensitive substring test. For example, "warning,error" enables both,
    // "debugging" also enables debug, and an empty string enables nothing. A null argument throws
    // NullPointerException.
    warning = allowedLogLevel.indexOf("warning") != -1;
    error = allowedLogLevel.indexOf("error") != -1;
    debug = allowedLogLevel.indexOf("debug") != -1;
    info = allowedLogLevel.indexOf("info") != -1;
    metrics = allowedLogLevel.indexOf("metrics") != -1;
  }

  /**
   * Flushes the contents of the logger's underlying buffer
   * to its underlying stream.
   */
  public void flush()
  {
    // Only stderr is flushed; both println forms write there.
    System.err.flush();
  }

  /**
   * Checks to see whether debug message are enabled for this logger.
   *
   * @return debug enabled status
   */
  public boolean isDebugEnabled()
  {
    return debug;
  }

  /**
   * Checks to see whether error message are enabled for this logger.
   *
   * @return error enabled status
   */
  public boolean isErrorEnabled()
  {
    return error;
  }

  /**
   * Checks to see whether info message are enabled for this logger.
   *
   * @return info enabled status
   */
  public boolean isInfoEnabled()
  {
    return info;
  }

  /**
   * Checks to see whether metrics message are enabled for this logger.
   *
   * @return metrics enabled status
   */
  public boolean isMetricsEnabled()
  {
    return metrics;
  }

  /**
   * Checks to see whether warning message are enabled for this logger.
   *
   * @return warning enabled status
   */
  public boolean isWarningEnabled()
  {
    return warning;
  }

  /**
   * Prints a debug message to the log.
   *
   * @param message log message to print
   */
  public void logDebug(String message)
  {
    // The level check is made before println, so a subclass overriding println only receives
    // enabled messages.
    if (isDebugEnabled())
      println(message);
  }

  /**
   * Prints a debug message to the log together with
   * the stack trace of the given throwable.
   *
   * @param message log message to print
   * @param t throwable whose stack trace is printed
   */
  public void logDebug(String message, Throwable t)
  {
    if (isDebugEnabled())
      println(message, t);
  }

  /**
   * Prints an error message to the log.
   *
   * @param message log message to print
   */
  public void logError(String message)
  {
    if (isErrorEnabled())
      println(message);
  }

  /**
   * Prints an error message to the log together with
   * the stack trace of the given throwable.
   *
   * @param message log message to print
   * @param t throwable whose stack trace is printed
   */
  public void logError(String message, Throwable t)
  {
    if (isErrorEnabled())
      println(message, t);
  }

  /**
   * Prints an info message to the log.
   *
   * @param message log message to print
   */
  public void logInfo(String message)
  {
    if (isInfoEnabled())
      println(message);
  }

  /**
   * Prints an info message to the log together with
   * the stack trace of the given throwable.
   *
   * @param message log message to print
   * @param t throwable whose stack trace is printed
   */
  public void logInfo(String message, Throwable t)
  {
    if (isInfoEnabled())
      println(message, t);
  }

  /**
   * Prints the contents of the Properties object, provided
   * metrics are enabled.
   *
   * @param metrics metrics information to print
   */
  public void logMetrics(Properties metrics)
  {
    // Passes a null name, which this logger never reads.
    logMetrics(metrics, null);
  }

  /**
   * Prints the contents of the Properties object, provided
   * metrics are enabled. The name is not used by this logger.
   *
   * @param metrics metric information to print
   * @param name a short name for the metrics set
   */
  public void logMetrics(Properties metrics, String name)
  {
    // Prints Properties.toString(), in the form {key=value, ...}. The name is not printed.
    if (isMetricsEnabled())
      println(metrics.toString());
  }

  /**
   * Prints a warning message to the log.
   *
   * @param message log message to print
   */
  public void logWarning(String message)
  {
    if (isWarningEnabled())
      println(message);
  }

  /**
   * Prints a warning message to the log together with
   * the stack trace of the given throwable.
   *
   * @param message log message to print
   * @param t throwable whose stack trace is printed
   */
  public void logWarning(String message, Throwable t)
  {
    if (isWarningEnabled())
      println(message, t);
  }

  /**
   * Prints the decoded format of a message to the output stream.
   *
   * @param message message text
   */
  protected void println(String message)
  {
    // Only this one-argument form passes the text through LogEvent.decodeMessage.
    System.err.println(LogEvent.decodeMessage(message));
  }

  /**
   * Prints a message and the stack trace of a throwable to the output stream.
   *
   * @param message message text
   * @param t throwable whose stack trace is printed
   */
  protected void println(String message, Throwable t)
  {
    // The message is printed as given, without decoding. The throwable must not be null.
    System.err.println(message);
    // printStackTrace() writes to System.err, the same stream as the message.
    t.printStackTrace();
  }

  /**
   * Enables or disables the debug log level.
   *
   * @param enabled true turns on logging, false turns off
   */
  public void setDebugEnabled(boolean enabled)
  {
    debug = enabled;
  }

  /**
   * Enables or disables the error log level.
   *
   * @param enabled true turns on logging, false turns off
   */
  public void setErrorEnabled(boolean enabled)
  {
    error = enabled;
  }

  /**
   * Enables or disables the info log level.
   *
   * @param enabled true turns on logging, false turns off
   */
  public void setInfoEnabled(boolean enabled)
  {
    info = enabled;
  }

  /**
   * Enables or disables the metrics log level.
   *
   * @param enabled true turns on logging, false turns off
   */
  public void setMetricsEnabled(boolean enabled)
  {
    metrics = enabled;
  }

  /**
   * Enables or disables the warning log level.
   *
   * @param enabled true turns on logging, false turns off
   */
  public void setWarningEnabled(boolean enabled)
  {
    warning = enabled;
  }
}
