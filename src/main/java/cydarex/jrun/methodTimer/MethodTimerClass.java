/*
 * Holds one class entry of the method timer configuration: the method and call filters, optional
 * per-method overrides, and whether subclasses are included.
 */
package cydarex.jrun.methodTimer;

import cydarex.jrun.interceptor.FilterList;

import java.util.Enumeration;
import java.util.Hashtable;

//////////////////////////////////////////////////////////////
//MethodTimerClass represents a class entry of the method
//timer configuration
//////////////////////////////////////////////////////////////

class MethodTimerClass {

    public String className;
    public FilterList methodList;
    public FilterList calls;
    public Hashtable methodOverrides;
    public boolean subclasses;

    public String toString() {
	String result = "class=" + className
	    + " methods=" + methodList
	    + " calls=" + calls
	    + " subclasses=" + subclasses;
	// Override values are appended space-separated, with a trailing space. The section is omitted
	// when there are no overrides.
	if (methodOverrides != null) {
	    result += " overrides=";
	    for (Enumeration e = methodOverrides.elements();
		e.hasMoreElements();) {
		result += e.nextElement() + " ";
	    }
	}
	return result;
    }
}
