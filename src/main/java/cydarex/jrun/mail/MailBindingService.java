/*
 * Builds a javax.mail Session for each host prefix found in the servlet init parameters and binds
 * each one into JNDI. Parameters are named "host.flag", and each flag becomes a "mail."-prefixed
 * property of that host's Properties. For example, "a.smtp.host" gives host "a" and key
 * "mail.smtp.host", bound at "java:comp/env/mail/a". The dsns map is filled by init and emptied by
 * destroy.
 */
package cydarex.jrun.mail;

import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Binds Mail providers to a users JNDI context.
 */
public class MailBindingService extends ServletService {
    
    Hashtable dsns = new Hashtable();

    public void destroy() {
	dsns.clear();
	super.destroy();
    }

    private String getHead(String s) {
	
	int i = s.indexOf(".");
	if (i == -1) return null;

	return s.substring(0, i);
    }

    public String getServletInfo() {

        return RB.getString(this, "MailBindingService.name");
    }

    private String getTail(String s) {

	int i = s.indexOf(".");
	if (i == -1) return null;
	if (i == s.length() - 1) return null;

	return s.substring(i + 1);
    }

    // ServletConfig init
    public void init() throws Exception {
	super.init();

	InitialContext c = null;

	try {
	    // System.getProperties returns the JVM's live properties, so the factory entry stays set
	    // after init returns.
	    Hashtable p = System.getProperties();
	    p.put(Context.INITIAL_CONTEXT_FACTORY, "cydarex.jrun.ContextFactory");
	    c = new InitialContext(p);
	} catch (Exception e) {
	    getLogger().logError(RB.getString(this, "MailBindingService.error.jndi", e.getMessage()));
	    // If the context cannot be built, nothing is bound, and init still returns normally.
	    return;
	}

	Enumeration names;

	names = getInitParameterNames();
	while (names.hasMoreElements()) {
	    Properties p;

	    String name = (String) names.nextElement();
	    // "class" is never treated as a mail parameter.
	    if ("class".equals(name)) continue;
            
	    // getHead and getTail split at the first dot. A name with no dot gives null for both and
	    // is ignored. A name ending in a dot still creates an empty Properties for its host.
	    String host = getHead(name);
	    String flag = getTail(name);

	    if (host != null) {
		if (!dsns.containsKey(host)) {
		    p = new Properties();
		    dsns.put(host, p);
		}
	    }

	    // A non-null flag implies the name had a dot, so host is non-null and its entry was
	    // created above.
	    if (flag != null) {
		p = (Properties) dsns.get(host);
		p.put("mail."+flag, getInitParameter(name));
	    }
	}

	names = dsns.keys();
	while (names.hasMoreElements()) {
	    String name = (String) names.nextElement();
	    Properties p = (Properties) dsns.get(name);

	    name = "java:comp/env/mail/"+name;
	    try {
		c.bind(name, Session.getInstance(p, null));
		getLogger().logInfo(RB.getString(this, "MailBindingService.info.bindok", name));
	    } catch (Exception e) {
		// A failed bind is logged, and the loop goes on to the next host.
		getLogger().logWarning(RB.getString(this, "MailBindingService.warning.bindexception", e.getMessage()));
	    }
	}

	try {
	    c.close();
	} catch (Exception e) {}
    }
}
