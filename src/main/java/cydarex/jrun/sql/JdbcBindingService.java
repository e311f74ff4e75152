package cydarex.jrun.sql;

import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * This class presents a minimal amount of functionality necessary
 * to perform JNDI bindings.
 */

public class JdbcBindingService extends ServletService {

	/**
	 * Maps each data source name to its plain settings (driver, url, timeout, interval, pooling).
	 * props holds the same names mapped to the "param." settings that go to the driver; init
	 * always creates both entries together.
	 */
	Hashtable dsns = new Hashtable();
	Hashtable props = new Hashtable();


	public void destroy() {
		InitialContext ctx = null;

		try {
			System.getProperties().put(Context.INITIAL_CONTEXT_FACTORY, "cydarex.jrun.ContextFactory");
			ctx = new InitialContext();
		} catch (Exception e) { }

		Enumeration en = dsns.keys();
		while (en.hasMoreElements()) {
			String name = (String)en.nextElement();
			try {
				// If creating the context failed, ctx is null and each lookup fails into the
				// warning below. Only pooled sources hold connections to release. The name is
				// unbound, so a later init binds it again.
				Object o = ctx.lookup("java:comp/env/jdbc/" + name);
				if (o instanceof PooledDataSource) ((PooledDataSource)o).done();
				ctx.unbind("java:comp/env/jdbc/" + name);
			} catch (Exception e) {
				getLogger().logWarning(RB.getString(this, "JdbcBindingService.warning.unbindexception", e.getMessage()));
			}
		}

		try {
			ctx.close();
		} catch (Exception e) { }

		dsns.clear();
		props.clear();

		super.destroy();
	}

    /**
     * Returns the element head - the portion of <i>name</i> up to the first dot (.)
     *
     * @param name an element name
     * @return The head portion of the parameter name
     */
	private String getHead(String name) {
		int dot = name.indexOf(".");
		if (dot == -1) return name;
		return name.substring(0, dot);
	}

	public String getServletInfo() {
		return RB.getString(this, "JdbcBindingService.name");
	}

    /**
     * Returns the element tail - the portion of <i>name</i> following the first dot (.)
     *
     * @param name an element name
     * @return The tail portion of the parameter name
     */
	private String getTail(String name) {
		int dot = name.indexOf(".");
		if (dot == -1) return name;
		if (dot == name.length()-1) return "";
		return name.substring(dot+1);
	}

	public void init() throws Exception {
		super.init();

		String class_name;
		InitialContext ctx = null;

		try {
			Hashtable env = System.getProperties();
			// env is the system properties table itself, so the factory setting stays visible to
			// later InitialContext instances.
			env.put(Context.INITIAL_CONTEXT_FACTORY, "cydarex.jrun.ContextFactory");
			ctx = new InitialContext(env);
		} catch (Exception e) {
			getLogger().logError(RB.getString(this, "JdbcBindingService.error.jndi", e.getMessage()));
			// Nothing is bound in this case, and dsns stays empty for destroy.
			return;
		}

		for (Enumeration en = getInitParameterNames(); en.hasMoreElements(); ) {
			class_name = (String)en.nextElement();
			if ("class".equals(class_name)) continue;

			// "db1.driver" gives dsn "db1" and param "driver". "db1.param.user" gives param
			// "param.user", which is stored in props as "user". A name with no dot gives the whole
			// name for both.
			String dsn = getHead(class_name);
			String param = getTail(class_name);

			if (dsn != null && !dsns.containsKey(dsn)) {
				dsns.put(dsn, new Properties());
				props.put(dsn, new Properties());
			}

			Properties p = (Properties)dsns.get(dsn);
			Properties subp = (Properties)props.get(dsn);

			if (null != param) {
				if (getHead(param).equals("param"))
					subp.put(getTail(param), getInitParameter(class_name));
				else
					p.put(param, getInitParameter(class_name));
			}
		}

		Enumeration en = dsns.keys();
		while (en.hasMoreElements()) {
			String name = (String)en.nextElement();
			Properties p = (Properties)dsns.get(name);
			String driver = (String)p.get("driver");
			String url = (String)p.get("url");
			int timeout = 300;
			try {
				// Configured in minutes: "5" becomes 300 seconds. A missing or non-numeric value
				// keeps 300.
				timeout = 60*Integer.parseInt((String)p.get("timeout"));
			} catch (Exception e) { }
			int interval = 60;
			try {
				// Seconds. A missing or bad value keeps 60.
				interval = Integer.parseInt((String)p.get("interval"));
			} catch (Exception e) { }

			boolean use_pool = false;
			try {
				// Only the exact string "true" turns pooling on.
				use_pool = "true".equals((String)p.get("pooling"));
			} catch (Exception e) { }

			String key = "java:comp/env/jdbc/" + name;

			if (use_pool) {
				try {
					ctx.bind(key, new PooledDataSource(driver, url, (Properties)props.get(name), timeout, interval));
					getLogger().logInfo(RB.getString(this, "JdbcBindingService.info.bindok", key));
				} catch (Exception e) {
					getLogger().logWarning(RB.getString(this, "JdbcBindingService.warning.bindexception", e.getMessage()));
				}
			}
			else {
				try {
					ctx.bind(key, new NonPooledDataSource(driver, url, (Properties)props.get(name)));
					getLogger().logInfo(RB.getString(this, "JdbcBindingService.info.bindok", key));
				} catch (Exception e) {
					getLogger().logWarning(RB.getString(this, "JdbcBindingService.warning.bindexception", e.getMessage()));
				}
			}
		}

		try {
			ctx.close();
		} catch (Exception e) { }
	}
}
