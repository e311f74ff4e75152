/*
 * Builds one servlet's configuration by copying its init parameters into this property set, taken
 * either from the container's ServletConfig or from the servlet's entry in the engine's web-app
 * properties, and keeps the servlet's load time and last request time.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.ServiceConfig;
import cydarex.jrun.WorkerThread;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.WebAppUtil;

import java.util.Enumeration;

import javax.servlet.ServletConfig;

public class JRunServletConfig extends ServiceConfig {

	// time this servlet was loaded
	private long loadTime = WorkerThread.currentTimeMillis();

	// Time of the last request to this servlet.
	private long reqTime = 0;

	public JRunServletConfig (String name, JRunSE jrun, ServletConfig sconfig) 
	{
		super(jrun, name, null);

		setServletContext(jrun);
		setServletName(name);

		// first try the standard init-param
		if( sconfig.getInitParameter(name+".class") != null ) {
			String prefix = name+".";

			for( Enumeration en = sconfig.getInitParameterNames(); en.hasMoreElements();  ) {
                		String n = (String)en.nextElement();
				if( n.startsWith(prefix) ) {
					String v = sconfig.getInitParameter(n);
					// The name prefix is stripped, so for servlet "foo" the parameter "foo.color"
					// is stored as "color".
					put(n.substring(prefix.length()), v);
				}
			}
		}
		else
		{
			// then try the <servlet> block from web.xml
			OrderedProperties op = WebAppUtil.getServletProperties(jrun.webProps, name);
			if( op != null ) {
				for( Enumeration en = op.keys(); en.hasMoreElements(); ) {
					String prefix = "init-param.";
					String key = (String)en.nextElement();
					
					if (key.startsWith(prefix)) {
						String v = op.getProperty(key);
						// Only "init-param." keys are copied, so "init-param.color" becomes
						// "color".
						put( key.substring(prefix.length()), v );
					}
				}
			}
		}
	}

	protected long getLoadTime()
	{
		return loadTime;
	}

	protected long getReqTime()
	{
		return reqTime;
	}

	protected void setReqTime(long time)
	{
		reqTime = time;
	}
}
