package cydarex.jrun.logging;

import java.util.Properties;

/**
 * This reports log events to std out.
 *
 */
public class ScreenLogWriter implements LogEventListener {
	Properties props;
	String     logEventFormat;

	/**
	 * Flush log events.
	 */
	public void flush() {
	}

	/**
	 * Initialize log writer.
	 *
	 * @param props Properties to initialize writer
	 */
	public void init(Properties props) {
		// The format comes from the dynamic parameter, then "format", then the service-wide
		// default.
		logEventFormat = props.getProperty("format$jrun$dynamic");
		if (logEventFormat == null) {
	      	logEventFormat = props.getProperty("format");
		}
		if (logEventFormat == null) {
	      	logEventFormat = LoggingService.getDefaultLogEventFormat();
		}
		this.props = props;
	}

	/**
	 * Write a log event.
	 *
	 * @param e Log event.
	 */
	public void logEvent(LogEvent e) {
		System.out.println(e.format(logEventFormat));
		// The stack trace goes to standard error, while the message goes to standard output.
		if (e.getThrowable() != null) {
			e.getThrowable().printStackTrace(System.err);
		}
	}
}
