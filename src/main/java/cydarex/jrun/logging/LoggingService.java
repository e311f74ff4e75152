package cydarex.jrun.logging;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.Service;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents a logging service.
 *
 */
public class LoggingService extends ServletService implements LogEventManager {
    /**
     * Listeners receive every event sent to this service in the order they were added. Vector
     * keeps each single add, remove and read call synchronized.
     */
    private Vector              logListeners = new Vector();
	private boolean             infoEnabled;
	private boolean             warningEnabled;
	private boolean             errorEnabled;
	private boolean             debugEnabled;
	private boolean             metricsEnabled;
	/**
	 * This is shared by all instances. The first service to initialize sets it, and writers with
	 * no format of their own reuse it.
	 */
	private static String       defaultFormat;

   /**
	* Adds a log event listener.
	*
	* @param listener Log event listener to add.
	*/
    public void addLogEventListener(LogEventListener listener) {
        logListeners.addElement(listener);
    }

	/**
	 * Create a log event listener.
	 *
	 * @param name Name of listener.
	 */
     protected LogEventListener createLogEventListener(String name) {
		 // get class name
		 String cls = getInitParameter(name + ".class");
		 // A missing class parameter leaves cls null, so Class.forName fails below and the
		 // listener is skipped with a message on standard error.
		 if (cls != null) {
		 	cls = cls.trim();
		 }

         // create writer instance
         LogEventListener logListener = null;
		 try {
			logListener = (LogEventListener) Class.forName(cls).newInstance();
		 }
		 catch (Throwable t) {
             System.err.println(RB.getString(this, "Logging.ErrorLoading", cls, t.toString()));
		    return null;
		}

		// get properties
		Properties props = new Properties();
		// Keys with the listener's prefix lose the prefix and the dot. For example, with name
		// "file", "file.filename" becomes "filename". Other dotted keys, including other
		// listeners' settings, are passed whole, and undotted keys are left out.
		Enumeration names  = getInitParameterNames();
		while (names.hasMoreElements()) {
			String key = (String) names.nextElement();
			if (key.indexOf(".") != -1) {
				if (key.startsWith(name)) {
					props.put(key.substring(name.length()+1), getInitParameter(key));
				}
				else {
					props.put(key, getInitParameter(key));
				}
			}
		}

        // initialize log listener
      	logListener.init(props);
		// This runs after init(props), so the listener is configured before it sees this service.
		// A failure here drops the listener.
		try {
			if (logListener instanceof Service) {
				((Service) logListener).init(this);
			}
		} catch (Exception e) {
			System.err.println(RB.getString(this, "Logging.ErrorLoading", cls, e.toString()));
		    return null;
		}
		return logListener;
    }

	/**
	 * Flush log events.
	 */
	public void flush() {
		for (int ii = 0; ii < logListeners.size(); ii++) {
			((LogEventListener) logListeners.elementAt(ii)).flush();
		}
	}
	/**
	 * Gets default Log Event format
	 */
	public static String getDefaultLogEventFormat() {
		return defaultFormat;
	}

	/**
	 * Gets log listeners.
	 */
	public synchronized LogEventListener[] getLogListeners() {
		// Callers get a copy, so they can iterate without seeing later additions or removals.
		LogEventListener[] listeners = new LogEventListener[logListeners.size()];
		logListeners.copyInto(listeners);
		return listeners;
	}

	/**
	 * Get servlet info string.
	 *
	 * @return Returns servlet info string.
	 */
   	public String getServletInfo() {
        return (RB.getString(this, "LoggingService.ServletInfo"));
	}

	/**
	 * Initialize the service.
	 *
	 * @exception java.lang.Exception If an exception occurs.
	 */
	public void init() throws Exception {

		// get default format
		if (defaultFormat == null) {
			// The dynamic parameter takes precedence over plain "format", and the built-in pattern
			// applies only when neither is set.
			defaultFormat = getInitParameter("format$jrun$dynamic");
			if (defaultFormat == null) {
		   		defaultFormat = getInitParameter("format");
			}
			if (defaultFormat == null) {
				defaultFormat = "{date MM/dd hh:mm:ss} {log.level} {log.message}";
			}
		}

		// create listeners
		String listeners = getInitParameter("listeners");
		StringTokenizer tokens = new StringTokenizer(listeners, ",");
		String name;
		while (tokens.hasMoreTokens()) {
			name = tokens.nextToken().trim();
			LogEventListener writer = createLogEventListener(name);
			if (writer != null) {
				addLogEventListener(writer);
			}
		}

		// get enabled levels
		String loglevel = getStringParameter("loglevel", "info,warning,error");
		// Levels are matched as substrings, so order and separators don't matter. Flags are only
		// set here, never cleared, and metrics stays off unless named.
		if (loglevel.indexOf("debug") != -1) {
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


		// do groups
		String groups = getInitParameter("groups");
		// Each group needs "groups.<group>.listeners", and every other "groups.<group>.<logger>"
		// parameter names a logger and gives its levels. For example, "groups.web.jsp" =
		// "debug,error" adds logger "jsp" to group "web" with debug and error enabled.
		if (groups != null) {
			tokens = new StringTokenizer(groups, ",");
			String group;

			// for each group
			while (tokens.hasMoreTokens()) {
				group = tokens.nextToken().trim();

				// skip groups that already exist
				if (LogManager.isGroup(group)) {
					// A group LogManager already knows keeps its listeners, so initializing again
					// doesn't attach duplicates.
					continue;
				}

				// add writers to group
				String grpListeners = getInitParameter("groups." + group + ".listeners");
				if (grpListeners != null) {

					StringTokenizer toks = new StringTokenizer(grpListeners, ",");
					while (toks.hasMoreTokens()) {
						name = toks.nextToken().trim();
						LogEventListener writer = createLogEventListener(name);
						if (writer != null) {
							LogManager.addLogEventListener(group, writer);
						}
					}

					// add named loggers
					String grp = "groups." + group + ".";
					String parmName;
					Enumeration names  = getInitParameterNames();
					while (names.hasMoreElements()) {
						parmName = (String) names.nextElement();
						if (parmName.startsWith(grp)) {
							String short_name = parmName.substring(grp.length());
							if (!short_name.equals("listeners")) {
								LogManager.addNamedLogger(short_name, group, getInitParameter(parmName));
							}
						}
					}
				}
				else {

					// log no listeners specified for group
					Logger logger = getLogger();
					// A group without listeners is skipped entirely, including its named loggers,
					// and this is reported only when debug is enabled.
					if (logger != null && logger.isDebugEnabled()) {
						logger.logDebug(RB.getString(this, "LoggingService.NoGroupListeners", group));
					}
				}
			}
		}

		// register service
		registerService(this);
	}

	/**
	 * Checks if debug logging is enabled.
	 *
	 * @return Returns true if enabled, otherwise false.
	 */
	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	/**
	 * Checks if error logging is enabled.
	 *
	 * @return Returns true if enabled, otherwise false.
	 */
	public boolean isErrorEnabled() {
		return errorEnabled;
	}

	/**
	 * Checks if informational logging is enabled.
	 *
	 * @return Returns true if enabled, otherwise false.
	 */
	public boolean isInfoEnabled() {
		return infoEnabled;
	}

	/**
	 * Checks if metrics logging is enabled.
	 *
	 * @return Returns true if enabled, otherwise false.
	 */
	public boolean isMetricsEnabled() {
		return metricsEnabled;
	}

	/**
	 * Checks if warning logging is enabled.
	 *
	 * @return Returns true if enabled, otherwise false.
	 */
	public boolean isWarningEnabled() {
		return warningEnabled;
	}

    /**
     * Logs a debug message.
     * @param msg Log message.
     */
    public void logDebug(String msg) {
		logDebug(msg, null);
    }

    /**
     * Logs a debug message.
     * @param msg Log message.
     */
    public void logDebug(String msg, Throwable throwable) {
		// Events are built only when their level is enabled, so a disabled level costs just this
		// check.
		if (isDebugEnabled()) {
			sendLogEvent(new DebugLogEvent(msg, throwable));
		}
    }

    /**
     * Logs an error message.
     * @param msg Log message.
     */
    public void logError(String msg) {
		logError(msg, null);
    }

    /**
     * Logs an error message.
     * @param msg Log message.
     */
    public void logError(String msg, Throwable throwable) {
		if (isErrorEnabled()) {
	   		sendLogEvent(new ErrorLogEvent(msg, throwable));
		}
    }

    /**
     * Logs an informational message.
     * @param msg Log message.
     */
    public void logInfo(String msg) {
		logInfo(msg, null);
    }

    /**
     * Logs an informational message.
     * @param msg Log message.
     */
    public void logInfo(String msg, Throwable throwable) {
		if (isInfoEnabled()) {
	   		sendLogEvent(new InfoLogEvent(msg, throwable));
		}
    }

    /**
     * Log metrics.
     */
	public void logMetrics(Properties props) {
		logMetrics(props, null);
    }

    /**
     * Log metrics.
     */
	public void logMetrics(Properties props, String msgFormat) {
		// A null msgFormat leaves the event formatted with each listener's own format.
		if (isMetricsEnabled()) {
			MetricsLogEvent event = new MetricsLogEvent(props);
			event.setFormat(msgFormat);
	   		sendLogEvent(event);
		}
    }

    /**
     * Logs a warning message.
     * @param msg Log message.
     */
    public void logWarning(String msg) {
		logWarning(msg, null);
    }


    /**
     * Logs a warning message.
     * @param msg Log message.
     */
    public void logWarning(String msg, Throwable throwable) {
		if (isWarningEnabled()) {
	   		sendLogEvent(new WarningLogEvent(msg, throwable));
		}
    }

    /**
     * Remove log event listener.
	 *
     * @param listener Log event listener to remove.
     */
    public void removeLogEventListener(LogEventListener listener) {
        logListeners.removeElement(listener);
    }

	/**
	 * Send log event.
	 *
	 * @param e Log event.
	 */
	public void sendLogEvent(LogEvent e) {
		LogEventListener listener;
		// An exception from one listener propagates out, and listeners after it don't receive the
		// event.
		for (int ii = 0; ii < logListeners.size(); ii++) {
			listener = (LogEventListener) logListeners.elementAt(ii);
			listener.logEvent(e);
		}
	}

	/**
	 * Set debug enabling flag.
	 *
	 * @param enabled Debug enabling flag.
	 */
	public void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	/**
	 * Set error enabled flag.
	 *
	 * @param enabled Error enabling flag.
	 */
	public void setErrorEnabled(boolean enabled) {
		errorEnabled = enabled;
	}

	/**
	 * Set informational enabled flag.
	 *
	 * @param enabled Informational enabling flag.
	 */
	public void setInfoEnabled(boolean enabled) {
		infoEnabled = enabled;
	}

	/**
	 * Set metrics logging enabled flag.
	 *
	 * @param enabled Metrics logging enabling flag.
	 */
	public void setMetricsEnabled(boolean enabled) {
		metricsEnabled = enabled;
	}

	/**
	 * Set warning logging enabled flag.
	 *
	 * @param enabled Warning logging enabling flag.
	 */
	public void setWarningEnabled(boolean enabled) {
		warningEnabled = enabled;
	}
}
