package cydarex.jrun.logging;

/**
 * The listeners of one logging group (<code>groups.&lt;group&gt;.listeners</code>).
 * It passes each event it is sent to them; the named loggers of the group
 * choose by their own levels which events they send.
 *
 */
public class GroupLogger extends LoggingService {
}
