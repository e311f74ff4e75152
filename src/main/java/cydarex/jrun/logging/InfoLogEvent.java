package cydarex.jrun.logging;

/**
 * A log event of the info level.
 *
 */
public class InfoLogEvent extends LogEvent {

    public InfoLogEvent(String msg) {
        super(msg);
    }

    public InfoLogEvent(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * Get identifier.
     *
     * @return String identifying log event.
     */
    public String getIdentifier() {
        return "info";
    }
}
