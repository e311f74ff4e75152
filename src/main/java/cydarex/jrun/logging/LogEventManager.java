package cydarex.jrun.logging;

import cydarex.jrun.Logger;

/**
 *
 * @see LogEventListener
 *
 */
public interface LogEventManager extends Logger {

   /**
    * Add a event listener to receive event callbacks.
    */
   public void addLogEventListener(LogEventListener lel);

   /**
    * Remove a event listener from receiving event callbacks.
    */
   public void removeLogEventListener(LogEventListener lel);

   /**
    * Takes a LogEvent that is already built, unlike the inherited Logger methods, which take
    * message strings.
    */
   public void sendLogEvent(LogEvent evt);

}
