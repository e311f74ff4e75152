package cydarex.jrun;

import cydarex.jrun.logging.GroupLogger;
import cydarex.jrun.logging.LogDelegate;
import cydarex.jrun.logging.LogEventListener;
import cydarex.jrun.logging.NamedLogger;
import cydarex.jrun.logging.NamedLoggerEntry;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * LogManager is a centralized system for administering groups of loggers. A logger
 * can either be part of a group, or assigned to a specific file. Within groups,
 * its possible to uniquely tag log entries to make it easy to identify log
 * messages, rather than try to parse generic log text.
 *
 */
public class LogManager {
  /**
   * While null, getLogger() falls back to defaultLogger.
   */
  static ServletService service;

  static Logger defaultLogger = new DefaultLogger();
  /**
   * Maps a group name to its GroupLogger.
   */
  static Hashtable groups = new Hashtable();
  /**
   * Maps a key of the form "name$category" to its NamedLoggerEntry.
   */
  static Hashtable loggers = new Hashtable();

  /**
   * Adds a listener to a logging group, such that any messages to the
   * Logger that are of that group are forwarded to the listener.
   *
   * @param groupName name of group (channel)
   * @param listener object listening for log events
   */
  public static void addLogEventListener(String groupName,
					 LogEventListener listener) {
    // A null name is ignored rather than passed to Hashtable, which rejects null keys.
    if (groupName == null) {
      return;
    }

    // try to find the group logger

    GroupLogger gl = (GroupLogger)groups.get(groupName);
    if (gl == null) {
      // it does not exist, so create it

      gl = new GroupLogger();
      // A group is created on its first listener. Removing listeners never removes the group.
      groups.put(groupName, gl);
    }

    // add the listener to the group logger

    gl.addLogEventListener(listener);
  }

  /**
   * Registers a named logger, associating it with a category.
   * Whenever the service is using this name, the logger is used for it.
   * If there is no logger registered for a name, it uses the category
   * to find a group of listeners. If no listeners are found, it uses
   * the default logger.
   *
   * @param name name of the logger
   * @param category category to send log events
   * @param params logger-specific attributes
   */
  public static void addNamedLogger(String name, String category,
				    String params) {
    if (name == null || category == null) {
      return;
    }

    // One name may be registered under several categories. Registering the same pair again
    // replaces the earlier entry.
    Object key = getNamedKey(name, category);
    loggers.put(key, new NamedLoggerEntry(name, category, params));
  }

  /**
   * Gets a list of every group name registered.
   *
   * @return enumeration of all group names
   */
  public static Enumeration getGroupNames() {
    return groups.keys();
  }

  /**
   * Gets a global logger for the application.
   *
   * @return Logger object
   */
  public static Logger getLogger() {
    // if there is an service set, get its logger

    Logger result = null;
    if (service != null) {
      result = service.getLogger();
    }

    // if there is no logger
    // then get the default logger

    if (result == null) {
      result = defaultLogger;
    }

    // return the logger

    return result;
  }

  /**
   * Gets the logger corresponding to a name. The logger is
   * always one of:
   * <li>A NamedLogger if the name is registered
   * <li>A new LogDelegate around the global logger
   *
   * @param name name of the logger
   * @return Logger object
   */
  public static Logger getLogger(String name) {
    // if there is no name then return the global logger

    if (name == null) {
      // A null name gets the global logger itself, not a delegate.
      return getLogger();
    }

    // find the logger for the name
    // if there is no named logger
    // then create a delegate to the current logger

    Logger result;
    boolean found = false;
    // Scans the values because the keys combine name and category. A match under any category
    // counts, and the cost grows with the number of entries.
    Enumeration keys = loggers.elements();

    // search the registered entries for the name

    for (; keys.hasMoreElements(); ) {
      NamedLoggerEntry e = (NamedLoggerEntry)keys.nextElement();
      if (e.getName().equals(name)) {
	found = true;
	break;
      }
    }

    // if the name was found in the list, then return a named logger

    if (found) {
      // The shared tables are passed, not this entry, so all categories of the name are available
      // to the logger.
      result = new NamedLogger(name, loggers, groups);
    }
    else {
      // there was no logger specified
      // therefore, try to get a global logger

      Logger logger = getLogger();
      // A new delegate is made on each call. It wraps the global logger that is current at this
      // moment.
      result = new LogDelegate(logger, name);
    }

    return result;
  }

  /**
   * Gets the set of all logger names.
   *
   * @return enumeration of all logger names.
   */
  public static Enumeration getLoggerNames() {
    return loggers.keys();
  }

  /**
   * Finds the key used for the name and category.
   *
   * @param name name of the logger
   * @param category channel for log events
   * @return unique key for the name and category
   */
  protected static String getNamedKey(String name, String category) {
    // For example, "web" and "error" give "web$error". A null name becomes "null".
    return name + "$" + category;
  }

  /**
   * Returns whether a group with the given name exists.
   *
   * @param name name of category
   * @return true if the name corresponds to a group
   */
  public static boolean isGroup(String name) {
    // set the default result

    boolean result = false;

    // search the hashtable for a match

    if (groups.get(name) != null) {
      // A null name throws NullPointerException from Hashtable.
      result = true;
    }

    // return the result

    return result;
  }

  /**
   * Removes the group with the given name, together with
   * every named logger registered for that group.
   *
   * @param name name of the group
   */
  public static void removeGroup(String name) {
    // if there is no group, then return

    if (name == null) {
      return;
    }

    // remove the name from the group table

    groups.remove(name);

    // to remove any loggers to the group, iterate the named listing

    Enumeration names = loggers.keys();
    while (names.hasMoreElements()) {
      // get the next name

      String key = (String)names.nextElement();

      // check its entry

      NamedLoggerEntry entry = (NamedLoggerEntry)loggers.get(key);

      // if it is not null and it is the same group then
      // remove the entry by name

      if (entry != null && entry.getGroupName().equals(name)) {
	// Matches entries by group name, so every named logger in this category goes.
	loggers.remove(key);
      }
    }
  }

  /**
   * Removes a listener from a logging group.
   *
   * @param groupName name of group (channel)
   * @param listener object listening for log events
   */
  public static void removeLogEventListener(String groupName,
					    LogEventListener listener) {
    // if no group is specified then exit

    if (groupName == null) {
      return;
    }

    // try to find the group logger

    GroupLogger gl = (GroupLogger)groups.get(groupName);
    if (gl == null) {
      // it does not exist, so exit

      return;
    }

    // remove the listener from the group logger

    gl.removeLogEventListener(listener);
  }

  /**
   * Removes a named logger, associated with a category.
   *
   * @param name name of the logger
   * @param category category to send log events
   */
  public static void removeNamedLogger(String name, String category) {
    if (name == null || category == null) {
      return;
    }

    Object key = getNamedKey(name, category);
    // Only the exact name and category pair is removed.
    loggers.remove(key);
  }

  /**
   * Sets the Logger instance to use as the default log
   * for the server. The default log is used when no
   * other logger is available.
   *
   * @param logger Logger instance
   */
  public static void setDefaultLogger(Logger logger) {
    // A null logger is accepted, after which getLogger() can return null.
    defaultLogger = logger;
  }

  /**
   * Sets the servlet service to use for logging.
   *
   * @param service servlet service instance
   */
  public static void setService(ServletService service) {
    LogManager.service = service;
  }
}
