/*
 * Binds URL objects into JNDI under java:comp/env/url/<name>, one for each group of init
 * parameters that share a "name." prefix, and unbinds them again on shutdown. init groups the
 * parameters into Properties keyed by prefix in dsns, then binds each group's url-string value.
 * destroy walks the same dsns keys to unbind, so dsns records every name that init attempted. Both
 * methods set the JVM-wide initial context factory system property before they open a context.
 */
package cydarex.jrun.url;

import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

public class UrlBindingService extends ServletService
{
    /**
     * Maps each prefix to the Properties of its suffixes: for example, parameter "mail.url-string"
     * gives key "mail", which holds url-string.
     */
    Hashtable dsns = new Hashtable();

    public void destroy()
    {
        InitialContext ctx = null;
        Enumeration names;
        String dsn;
        try {
            // The no-argument InitialContext reads its factory from the system properties, so this
            // must be set before the context is created.
            System.getProperties().put(Context.INITIAL_CONTEXT_FACTORY,
                                       "cydarex.jrun.ContextFactory");
            ctx = new InitialContext();
        }
        catch (Exception e) {
        }

        names = dsns.keys();
        while (names.hasMoreElements()) {
            dsn = (String)names.nextElement();
            try {
                // Every collected prefix is unbound, including ones whose bind failed in init;
                // each failure is only logged, so the remaining names are still unbound.
                ctx.unbind("java:comp/env/url/" + dsn);
            }
            catch (Exception e) {
                getLogger().logWarning(RB.getString(this, "UrlBindingService.warning.unbindexception", e.getMessage()));
            }
        }

        try {
            ctx.close();
        }
        catch (Exception e) {
        }

        // Emptied so that a later init starts with no stale prefixes.
        dsns.clear();
        super.destroy();
    }

    /**
     * Splits at the first dot: "a.b.c" gives head "a", and getTail gives "b.c"; with no dot, both
     * return null.
     */
    private String getHead(String name)
    {
        int dot = name.indexOf(".");
        if (dot == -1)
            return null;
        return name.substring(0, dot);
    }

    public String getServletInfo()
    {
        return RB.getString(this, "UrlBindingService.name");
    }

    /**
     * A trailing dot, as in "a.", yields null, so that group gets no property from this parameter.
     */
    private String getTail(String name)
    {
        int dot = name.indexOf(".");
        if (dot == -1)
            return null;
        if (dot == name.length()-1)
            return null;
        return name.substring(dot + 1);
    }

    public void init() throws Exception
    {
        super.init();

        InitialContext ctx = null;
        try {
            Properties prop = System.getProperties();
            prop.put(Context.INITIAL_CONTEXT_FACTORY,
                     "cydarex.jrun.ContextFactory");
            ctx = new InitialContext(prop);
        }
        catch (Exception e) {
            getLogger().logError(RB.getString(this, "UrlBindingService.error.jndi", e.getMessage()));
            // Without a context, nothing is collected or bound.
            return;
        }

        Enumeration names = getInitParameterNames();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            // The parameter named "class" is never treated as a datasource setting.
            if ("class".equals(name))
                continue;

            String pref = getHead(name);
            String postf = getTail(name);

            // parameters without a "prefix." have no datasource to belong to
            if (pref == null)
                continue;

            // collect datasource by prefix
            if (pref != null && !dsns.containsKey(pref)) {
                // A parameter such as "mail." with an empty tail still creates the group, which
                // then may have no url-string.
                dsns.put(pref, new Properties());
            }

            Properties prop = (Properties)dsns.get(pref);
            if (postf != null) {
                prop.put(postf, getInitParameter(name));
            }
        }

        String dsn;
        String urlstr;
        Properties prop;
        names = dsns.keys();
        while (names.hasMoreElements()) {
            dsn = (String)names.nextElement();
            prop = (Properties)dsns.get(dsn);

            urlstr = (String) prop.get("url-string");
            String bindname =  "java:comp/env/url/" + dsn;

            try {
                // A URL that cannot be built or bound is logged as a warning, and the loop moves
                // on to the next prefix.
                ctx.bind(bindname, new URL(urlstr));
                getLogger().logInfo(RB.getString(this, "UrlBindingService.info.bindok",bindname));
            }
            catch (Exception e) {
                getLogger().logWarning(RB.getString(this, "UrlBindingService.warning.bindexception", e.getMessage()));
            }
        }
        try {
            ctx.close();
        }
        catch (Exception e) {
        }

    }
}
