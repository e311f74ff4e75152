/*
 * Holds one method timing: the timed method, an optional caller with its source line, the call
 * count and the total elapsed milliseconds, which toString joins into one line.
 */
package cydarex.jrun.servlets;

class JRunMethodStat {

    public String className;
    public String methodName;
    public String callClassName;
    public String callMethodName;
    public String line;
    public long totalElapsed;
    public long count;

    public String toString() {
      String out = className + "." + methodName;
      // The caller and line part appears only when a caller class was recorded.
      if (callClassName != null)
	out += " " + callClassName + "." + callMethodName +
	  " @" + line;
      out += " count=" + count +
	" totalMS=" + totalElapsed;
      return out;
    }
    
}
