/*
 * Holds the level switches for one named logger in one group, parsed once from a level string.
 * NamedLogger scans the entries that carry its own name, ORs their flags into its own, and
 * forwards an event to an entry's group only when that entry enables the event's level.
 */
package cydarex.jrun.logging;

public class NamedLoggerEntry {
	boolean infoEnabled;
	boolean warningEnabled;
	boolean errorEnabled;
	boolean debugEnabled;
	boolean metricsEnabled;
	String  name;
	String  group;
	
	/**
	 * Flags start false and are only switched on here, so any level not named in the string stays
	 * off.
	 */
	public NamedLoggerEntry(String name, String group, String loglevel) {
		this.name = name;
		this.group = group;

		// parse enabled levels
		if (loglevel.indexOf("debug") != -1) {
			// Levels are matched by substring, so separators and order don't matter: "error,info"
			// enables just error and info.
			setDebugEnabled(true);
		}
		if (loglevel.indexOf("error") != -1) {
			setErrorEnabled(true);
		}
		if (loglevel.indexOf("info") != -1) {
			setInfoEnabled(true);
		}
		if (loglevel.indexOf("warning") != -1) {
			setWarningEnabled(true);
		}
		if (loglevel.indexOf("metrics") != -1) {
			setMetricsEnabled(true);
		}
	}
	
   	/**
    * Get group name.
    *
    * @return Returns name of group.
    */
    public String getGroupName() {
        return group;
    }

  	/**
   	* Get name.
   	*
	* @return Returns name of logger.
   	*/
   	public String getName() {
    	return name;
   	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public boolean isErrorEnabled() {
		return errorEnabled;
	}

	public boolean isInfoEnabled() {
		return infoEnabled;
	}

	public boolean isMetricsEnabled() {
		return metricsEnabled;
	}

	public boolean isWarningEnabled() {
		return warningEnabled;
	}

	public void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public void setErrorEnabled(boolean enabled) {
		errorEnabled = enabled;
	}

	public void setInfoEnabled(boolean enabled) {
		infoEnabled = enabled;
	}

	public void setMetricsEnabled(boolean enabled) {
		metricsEnabled = enabled;
	}

	public void setWarningEnabled(boolean enabled) {
		warningEnabled = enabled;
	}
}
