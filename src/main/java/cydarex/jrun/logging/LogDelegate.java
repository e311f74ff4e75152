package cydarex.jrun.logging;

import cydarex.jrun.Logger;

import java.util.Properties;

/**
 * Description: Provides a LogEvent prefix name for
 * a wrapped event logger. Implements the Logger interface.
 **/


public class LogDelegate implements Logger {
   Logger logger;
   String name;

   /**
    * Wraps a Logger and puts its name into every message, so the LogEvent built from the message
    * reports that name as its logger name.
    */
   public LogDelegate(Logger Logger, String name) {
      // Both arguments are required; a null fails here instead of at the first log call.
      if (Logger == null || name == null ) {
         throw new NullPointerException();
      }
      this.logger = Logger;
      this.name = name;
   }

   /**
    * An empty name leaves the message unchanged. An already encoded message is not wrapped again,
    * so with nested delegates the outermost name is kept.
    */
   private String encodeName(String msg) {
      return LogEvent.encodeName(msg, name);
   }


   public void flush() {
      logger.flush();
   }

   // delegated to wrapped logger
   public boolean isDebugEnabled() {
      return logger.isDebugEnabled();
   }

   // delegated to wrapped logger
   public boolean isErrorEnabled() {
      return logger.isErrorEnabled();
   }

   // delegated to wrapped logger
   public boolean isInfoEnabled() {
      return logger.isInfoEnabled();
   }

   // delegated to wrapped logger
   public boolean isMetricsEnabled() {
      return logger.isMetricsEnabled();
   }

   // delegated to wrapped logger
   public boolean isWarningEnabled() {
      return logger.isWarningEnabled();
   }

   // encodes name in message string for later extraction/processing
   // in LogEvent

   public void logDebug(String message) {
      message = encodeName(message);
      logger.logDebug(message);
   }


   public void logDebug(String message, Throwable t) {
      message = encodeName(message);
      logger.logDebug(message, t);
   }


   public void logError(String message) {
      message = encodeName(message);
      logger.logError(message);
   }


   public void logError(String message, Throwable t) {
      message = encodeName(message);
      logger.logError(message, t);
   }


   public void logInfo(String message) {
      message = encodeName(message);
      logger.logInfo(message);
   }


   public void logInfo(String message, Throwable t) {
      message = encodeName(message);
      logger.logInfo(message, t);
   }

   /**
    * Metrics carry the name as the "log.name" entry instead of a message prefix. This changes the
    * caller's Properties object.
    */
   public void logMetrics(Properties metrics) {
      if (name != null && name.length() > 0) {
         metrics.put("log.name", name);
      }
      logger.logMetrics(metrics);
   }

   public void logMetrics(Properties metrics, String message) {
      if (name != null && name.length() > 0) {
         metrics.put("log.name", name);
      }
      logger.logMetrics(metrics, message);
   }


   public void logWarning(String message) {
      message = encodeName(message);
      logger.logWarning(message);
   }


   public void logWarning(String message, Throwable t) {
      message = encodeName(message);
      logger.logWarning(message, t);
   }

   // delegated to wrapped logger
   public void setDebugEnabled(boolean debugEnabled) {
      // These setters change the wrapped logger, so every delegate sharing it is affected.
      logger.setDebugEnabled(debugEnabled);
   }


   // delegated to wrapped logger
   public void setErrorEnabled(boolean errorEnabled) {
      logger.setErrorEnabled(errorEnabled);
   }


   // delegated to wrapped logger
   public void setInfoEnabled(boolean infoEnabled) {
      logger.setInfoEnabled(infoEnabled);
   }


   // delegated to wrapped logger
   public void setMetricsEnabled(boolean metricsEnabled) {
      logger.setMetricsEnabled(metricsEnabled);
   }

   // delegated to wrapped logger
   public void setWarningEnabled(boolean warningEnabled) {
      logger.setWarningEnabled(warningEnabled);
   }
}
