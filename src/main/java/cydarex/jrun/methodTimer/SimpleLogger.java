/*
 * Writes method-timing trace lines, one per enter, exit, before-call or after-call event, to the
 * logger named by loggerName. init must run before any log call, because log dereferences level,
 * which is set only there. Each public entry point first checks isLogging, so lines are built only
 * on a WorkerThread with method timing enabled. A line is the configured event label followed by
 * the event's fields, each preceded by delim.
 */
package cydarex.jrun.methodTimer;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;

import java.util.Properties;

public class SimpleLogger {

    static String level;
    static String delim;
    static String enterMethod;
    static String exitMethod;
    static String beforeMethodCall;
    static String afterMethodCall;
    static String loggerName;

    /**
     * Every setting except loggername falls back to a default when absent, so an empty Properties
     * gives level "info", delimiter " " and labels ENTER, EXIT, CALL ENTER and CALL EXIT.
     */
    public static void init(Properties props) {
	
	level = props.getProperty("level");
	if (level == null) level = "info";

	// The key is read as "delimeter" with this spelling, so a property named "delimiter" is not
	// picked up.
	delim = props.getProperty("delimeter");
	if (delim == null) delim = " ";

	enterMethod = props.getProperty("entermethod");
	if (enterMethod == null) enterMethod = "ENTER";

	exitMethod = props.getProperty("exitmethod");
	if (exitMethod == null) exitMethod = "EXIT";

	beforeMethodCall = props.getProperty("beforemethodcall");
	if (beforeMethodCall == null) beforeMethodCall = "CALL ENTER";

	afterMethodCall = props.getProperty("aftermethodcall");
	if (afterMethodCall == null) afterMethodCall = "CALL EXIT";

	loggerName = props.getProperty("loggername");
    }

    /**
     * Logging is off by default. Only a WorkerThread that reports method timing enabled turns it
     * on, and any other thread writes nothing.
     */
    protected static boolean isLogging() {

	boolean logging = false; //logging is a premium. you must want it

	Thread t = Thread.currentThread();
	if (t instanceof cydarex.jrun.WorkerThread) {
		logging = ((cydarex.jrun.WorkerThread) t).isMethodTimingEnabled();
	}

	return logging;
    }

    /**
     * The level match is exact and case-sensitive. "debug", "warning" and "error" pick those
     * methods, and any other value, for example "Debug", logs at info.
     */
    private static void log(String msg) {
	Logger logger = LogManager.getLogger(loggerName);
        if (level.equals("debug"))
            logger.logDebug(msg);
        else if (level.equals("warning"))
            logger.logWarning(msg);
        else if (level.equals("error"))
            logger.logError(msg);
        else
            logger.logInfo(msg);
    }

    public static void logAfterMethodCall(String className, int hashCode, String methodName, String methodType, String callClassName, String callName, String callType, int lineNo, long elapsedTime) {
        if (isLogging()) {
            StringBuffer buf = new StringBuffer(afterMethodCall);
            // Fields are delim-separated in a fixed order. With the defaults this gives "CALL EXIT
            // Foo 123 bar ()V Called work ()V 42 15", and changing the order breaks any parser of
            // the log.
            buf.append(delim)
               .append(className)
               .append(delim)
               .append(hashCode)
               .append(delim)
               .append(methodName)
               .append(delim)
               .append(methodType)
               .append(delim)
               .append(callClassName)
               .append(delim)
               .append(callName)
               .append(delim)
               .append(callType)
               .append(delim)
               .append(lineNo)
               .append(delim)
               .append(elapsedTime);
	      log(buf.toString());
       }
    }

    /**
     * Uses the same field order as the after-call line but without the elapsed time.
     */
    public static void logBeforeMethodCall(String className, int hashCode, String methodName, String methodType, String callClassName, String callName, String callType, int lineNo) {
        if (isLogging()) {
            StringBuffer buf = new StringBuffer(beforeMethodCall);
            buf.append(delim)
               .append(className)
               .append(delim)
               .append(hashCode)
               .append(delim)
               .append(methodName)
               .append(delim)
               .append(methodType)
               .append(delim)
               .append(callClassName)
               .append(delim)
               .append(callName)
               .append(delim)
               .append(callType)
               .append(delim)
               .append(lineNo);
            log(buf.toString());
        }
    }

    /**
     * With the defaults, this gives "ENTER Foo 123 bar ()V".
     */
    public static void logEnterMethod(String className, int hashCode, String methodName, String signature) {
        if (isLogging()) {
            StringBuffer buf = new StringBuffer(enterMethod);
            buf.append(delim)
               .append(className)
               .append(delim)
               .append(hashCode)
               .append(delim)
               .append(methodName)
               .append(delim)
               .append(signature);
            log(buf.toString());
        }
    }

    /**
     * With the defaults, this gives "EXIT Foo 123 bar ()V 15", where the last field is the elapsed
     * time passed in.
     */
    public static void logExitMethod(String className, int hashCode, String methodName, String signature, long elapsedTime) {
        if (isLogging()) {
            StringBuffer buf = new StringBuffer(exitMethod);
            buf.append(delim)
               .append(className)
               .append(delim)
               .append(hashCode)
               .append(delim)
               .append(methodName)
               .append(delim)
               .append(signature)
               .append(delim)
               .append(elapsedTime);
            log(buf.toString());
        }
    }
}
