package cydarex.jrun.methodTimer;

import cydarex.jrun.interceptor.FilterList;

//////////////////////////////////////////////////////////////
//MethodTimerClassMethod holds a method name and its call
//filters
//////////////////////////////////////////////////////////////

class MethodTimerClassMethod {
    public String methodName;
    public FilterList calls;
    public String toString() {
	// Produces text such as "[doGet calls=...]".
	return "[" + methodName + " calls=" + calls + "]";
    }
}
