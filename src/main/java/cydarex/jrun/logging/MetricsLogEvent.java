package cydarex.jrun.logging;

import cydarex.jrun.util.PropertiesUtil;

import java.util.Enumeration;
import java.util.Properties;

public class MetricsLogEvent extends LogEvent {
	Properties props;
	String format;

    /**
     * Creates a metrics log event.
     *
     * @param props Properties to log.
     */
    public MetricsLogEvent(Properties props) {
        // The message starts empty, and format replaces it only when a metrics format is set.
        super("");
		this.props = props;
    }

	/**
	 * Format log event.
	 *
	 * @param outerFormat Log message format.
	 *
	 * @return Formatted log message.
	 */
	public String format(String outerFormat) {
    	// expand variables
        if (outerFormat.equals(LoggingService.getDefaultLogEventFormat())
			&& (format != null)) {
	        // This applies only when the listener uses the default format. It overwrites msg on
	        // the event itself, so the outer format prints the expanded text.
	        msg = PropertiesUtil.expandDynamicVariables(format,
        		getTimestamp(),
            	getVariables());
        }
		return super.format(outerFormat);
	}

	/**
	 * Get identifier.
	 *
	 * @return String identifying log event.
	 */
	public String getIdentifier() {
		return "metrics";
	}

	/**
	 * Get variables.
	 *
	 * @return Properties of variables and their values.
	 */
	public Properties getVariables() {
		Properties vars = super.getVariables();
		if (vars == null) {
			vars = props;
		}
		else {
			// Metrics properties win over base variables with the same key.
			if (props != null) {
				String key;
				Enumeration names = props.keys();
				while (names.hasMoreElements()) {
					key = (String) names.nextElement();
					vars.put(key, props.get(key));
				}
			}
		}
		return vars;
	}

    /**
     * Set format.
	 *
     * @param format Metrics log format.
     */
	public void setFormat(String format) {
		this.format = format;
	}
}
