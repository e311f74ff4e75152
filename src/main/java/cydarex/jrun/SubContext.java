/*
 * Gives a named service its own view of the parent context's init parameters: parent keys starting
 * with the name plus a dot are copied in with that prefix removed, other lookups fall back to the
 * parent, and service lookup and registration go straight to the parent.
 */
package cydarex.jrun;

import java.util.Enumeration;
import java.util.Properties;

public class SubContext extends Properties implements ServiceContext {

    private String name;
    private ServiceContext parent;
    
    public SubContext (String sname, ServiceContext parent) {
	super();
	name = sname;
	this.parent = parent;
	// For the name "db", the parent key "db.url" is stored here as "url".
	String prefix = sname+".";
        for (Enumeration e = parent.getInitParameterNames() ; e.hasMoreElements() ;) {
	    String key = (String)e.nextElement();
	    if (key.startsWith(prefix)) {
		put(key.substring(prefix.length()), parent.getInitParameter(key));
	    }
	}
    }
	
    public Object findService(String name) {
	return parent.findService(name);
    }

    public String getInitParameter(String name) {
	String value = getProperty(name);

	if (value == null) {
	    value = parent.getInitParameter(name);
	}

	return value;
    }


    public Enumeration getInitParameterNames()  {
	return keys();
    }

    public String getServiceName() {
	return name;
    }

    public void registerService(String name, Object service) {
	parent.registerService(name, service);
    }

}
