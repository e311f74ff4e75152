/*
 * Accumulates per-thread timing statistics instead of writing log lines. Exit and after-call
 * events add to a count and an elapsed-time total. Enter and before-call events do nothing. Totals
 * are kept as long[2] attributes on the current WorkerThread, and only while its method timing is
 * enabled.
 */
package cydarex.jrun.methodTimer;

import java.util.Properties;

public class ThreadLogger {

    public static final String STATS_PREFIX = "timing$";
    /**
     * These are the indexes into each long[2] attribute: the number of events seen and the sum of
     * their elapsed times.
     */
    public static final int STATS_COUNT = 0;
    public static final int STATS_ELAPSED = 1;

    public static void init(Properties props) {}

    public static void logAfterMethodCall(String className, int hashCode, String methodName, String methodType, String callClassName, String callName, String callType, int lineNo, long elapsedTime) {
        updateThread(className, methodName, callClassName, callName, lineNo, elapsedTime);
    }

    public static void logBeforeMethodCall(String className, int hashCode, String methodName, String methodType, String callClassName, String callName, String callType, int lineNo) {}

    public static void logEnterMethod(String className, int hashCode, String methodName, String signature) {}

    public static void logExitMethod(String className, int hashCode, String methodName, String signature, long elapsedTime) {
        // Passing a null call class makes updateThread use the method-level key.
        updateThread(className, methodName, null, null, 0, elapsedTime);
    }

    protected static void updateThread(String className,
			      String methodName,
			      String callClassName,
			      String callMethodName,
			      int line,
			      long elapsedTime) {

	Thread t = Thread.currentThread();
	if (t instanceof cydarex.jrun.WorkerThread) {
	    cydarex.jrun.WorkerThread w = (cydarex.jrun.WorkerThread) t;
	    if (w.isMethodTimingEnabled()) {
		// "timing$Foo,bar" holds per-method totals. Calls add the called class, method and line,
		// such as "timing$Foo,bar,Called,work,42", so call-site statistics stay separate from
		// method totals.
		String key = STATS_PREFIX + className + "," + methodName;
		if (callClassName != null) {
		  key += "," + callClassName + "," + callMethodName + "," + line;
		}
		// On first use of a key a zeroed array is created. For example, exits of 10 and then 5
		// leave {2, 15}. The array is stored back after each update.
		long[] timings = (long []) w.getAttribute(key);
		if (timings == null) {
		    timings = new long[2];
		}
		timings[STATS_COUNT]++;
		timings[STATS_ELAPSED] += elapsedTime;
		w.setAttribute(key, timings, true);
	    }
	}
    }
}
