package cydarex.jrun.logging;

/**
 * A log event of the error level.
 *
 */
public class ErrorLogEvent extends LogEvent {

    public ErrorLogEvent(String msg) {
        super(msg);
    }

    public ErrorLogEvent(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * Get identifier.
     *
     * @return String identifying log event.
     */
    public String getIdentifier() {
        return "error";
    }
}
