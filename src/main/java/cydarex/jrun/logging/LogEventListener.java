package cydarex.jrun.logging;

import java.util.Properties;

/**
 * Receives LogEvents dispatched by a LogEventManager.
 *
 */
public interface LogEventListener {

   public void flush();

   /**
    * DispatchLogger calls this before any event and removes the destination prefix from matching
    * keys.
    */
   public void init(Properties props);

   /**
    * The LogEventManager calls this method when a LogEvent occurs.
    *
    */
   public void logEvent(LogEvent evt);

}
