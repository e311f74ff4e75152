package cydarex.jrun;

import java.util.Properties;

/**
 * Interface for the various loggers used within JRun.
 *
 */
public interface Logger
{
  /**
   * Flushes the contents of the logger's underlying buffer
   * to its underlying stream.
   */
  public void flush();

  /**
   * Checks to see whether debug message are enabled for this logger.
   *
   * @return debug enabled status
   */
  public boolean isDebugEnabled();

  /**
   * Checks to see whether error message are enabled for this logger.
   *
   * @return error enabled status
   */
  public boolean isErrorEnabled();

  /**
   * Checks to see whether info message are enabled for this logger.
   *
   * @return info enabled status
   */
  public boolean isInfoEnabled();

  /**
   * Checks to see whether metrics message are enabled for this logger.
   *
   * @return metrics enabled status
   */
  public boolean isMetricsEnabled();

  /**
   * Checks to see whether warning message are enabled for this logger.
   *
   * @return warning enabled status
   */
  public boolean isWarningEnabled();

  /**
   * Prints a debug message to the log.
   *
   * @param message log message to print
   */
  public void logDebug(String message);

  /**
   * Prints a debug message to the log including some location in
   * the source that caused the message.
   *
   * @param message log message to print
   * @param t throwable containing the details of the message
   */
  public void logDebug(String message, Throwable t);

  /**
   * Prints an error message to the log.
   *
   * @param message log message to print
   */
  public void logError(String message);

  /**
   * Prints an error message to the log including some location in
   * the source that caused the message.
   *
   * @param message log message to print
   * @param t throwable containing the details of the message
   */
  public void logError(String message, Throwable t);

  /**
   * Prints an info message to the log.
   *
   * @param message log message to print
   */
  public void logInfo(String message);

  /**
   * Prints an info message to the log including some location in
   * the source that caused the message.
   *
   * @param message log message to print
   * @param t throwable containing the details of the message
   */
  public void logInfo(String message, Throwable t);

  /**
   * Prints the contents of the Properties object, provided
   * metrics are enabled.
   *
   * @param metrics properties containing the metric information
   */
  public void logMetrics(Properties metrics);

  /**
   * Prints the contents of the Properties object, provided
   * metrics are enabled. The label is printed before the contents
   * to distinguish one metrics set from another.
   *
   * @param metrics properties containing the metric information
   * @param label category for the properties
   */
  public void logMetrics(Properties metrics, String label);

  /**
   * Prints a warning message to the log.
   *
   * @param message log message to print
   */
  public void logWarning(String message);

  /**
   * Prints a warning message to the log including some location in
   * the source that caused the message.
   *
   * @param message log message to print
   * @param t throwable containing the details of the message
   */
  public void logWarning(String message, Throwable t);

  /**
   * Enables or disables the debug log level.
   *
   * @param enable true turns on logging, false turns off
   */
  public void setDebugEnabled(boolean enable);

  /**
   * Enables or disables the error log level.
   *
   * @param enable true turns on logging, false turns off
   */
  public void setErrorEnabled(boolean enable);

  /**
   * Enables or disables the info log level.
   *
   * @param enable true turns on logging, false turns off
   */
  public void setInfoEnabled(boolean enable);

  /**
   * Enables or disables the metrics log level.
   *
   * @param enable true turns on logging, false turns off
   */
  public void setMetricsEnabled(boolean enable);

  /**
   * Enables or disables the warning log level.
   *
   * @param enable true turns on logging, false turns off
   */
  public void setWarningEnabled(boolean enable);
}
