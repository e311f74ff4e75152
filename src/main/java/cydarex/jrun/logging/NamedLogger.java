package cydarex.jrun.logging;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Named logger.
 *
 */
public class NamedLogger extends LoggingService {
	String        name;
	Hashtable     names;
	Hashtable     groups;


	/**
	 * Create a named logger.
	 *
	 * @param name Name of logger,
	 * @param names List of named loggers
	 * @param groups List of group loggers.
	 */
	public NamedLogger(String name, Hashtable names, Hashtable groups) {
		// The names and groups tables are kept by reference, not copied, and setEnabledFlags reads
		// names right away.
		this.name = name;
		this.names = names;
		this.groups = groups;

		// calculate flags based on name
		setEnabledFlags();
	}

	/**
	 * Initialize the logger
	 */
	public void init() throws Exception {
	}

	/**
	 * Log an event.
	 *
	 * @param e Log event.
	 */
	public void sendLogEvent(LogEvent e) {

		// set specific logger name
		e.setLoggerName(name);

		// check if we should send event
		Enumeration keys = names.elements();
		// Each entry with this name routes to its own group under its own levels, so a level
		// enabled for one group never reaches another. One event can go to several groups, and
		// event types other than these five are dropped.
		NamedLoggerEntry entry;
		LoggingService group;
		while (keys.hasMoreElements()) {
			entry = (NamedLoggerEntry) keys.nextElement();
			if (entry != null && entry.getName().equals(name)) {
				group = (GroupLogger) groups.get(entry.getGroupName());
				if (group != null) {
					if (e instanceof DebugLogEvent) {
						if (entry.isDebugEnabled()) {
							group.sendLogEvent(e);
						}
					}
					else if (e instanceof ErrorLogEvent) {
						if (entry.isErrorEnabled()) {
							group.sendLogEvent(e);
						}
					}
					else if (e instanceof InfoLogEvent) {
						if (entry.isInfoEnabled()) {
							group.sendLogEvent(e);
						}
					}
					else if (e instanceof WarningLogEvent) {
						if (entry.isWarningEnabled()) {
							group.sendLogEvent(e);
						}
					}
					else if (e instanceof MetricsLogEvent) {
						if (entry.isMetricsEnabled()) {
							group.sendLogEvent(e);
						}
					}
				}
			}
		}
	}

	/**
	 * Set enabling flags.
	 */
	protected void setEnabledFlags() {
		// The flags are cleared first so the result reflects only current entries. They end up as
		// the union of levels over every entry with this name.
		setDebugEnabled(false);
		setErrorEnabled(false);
		setInfoEnabled(false);
		setWarningEnabled(false);
		setMetricsEnabled(false);

		Enumeration keys = names.elements();
		NamedLoggerEntry entry;
		while (keys.hasMoreElements()) {
			entry = (NamedLoggerEntry) keys.nextElement();
			if (entry != null && entry.getName().equals(name)) {
				setDebugEnabled(isDebugEnabled() || entry.isDebugEnabled());
				setErrorEnabled(isErrorEnabled() || entry.isErrorEnabled());
				setInfoEnabled(isInfoEnabled() || entry.isInfoEnabled());
				setWarningEnabled(isWarningEnabled() || entry.isWarningEnabled());
				setMetricsEnabled(isMetricsEnabled() || entry.isMetricsEnabled());
			}
		}
	}
}
