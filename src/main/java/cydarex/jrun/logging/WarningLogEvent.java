package cydarex.jrun.logging;

/**
 * A log event of the warning level.
 *
 */
public class WarningLogEvent extends LogEvent {

    public WarningLogEvent(String msg) {
        super(msg);
    }

    public WarningLogEvent(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * Get identifier.
     *
     * @return String identifying log event.
     */
    public String getIdentifier() {
        return "warning";
    }
}
