package cydarex.jrun.logging;

/**
 * A log event of the debug level.
 *
 */
public class DebugLogEvent extends LogEvent {

    public DebugLogEvent(String msg) {
        super(msg);
    }

    public DebugLogEvent(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * Get identifier.
     *
     * @return String identifying log event.
     */
    public String getIdentifier() {
        return "debug";
    }
}
