/*
 * Holds a servlet's init parameters as ordered properties and answers ServletConfig queries from
 * them. The parameters come from an existing ServletConfig, an optional properties stream or file,
 * or an array of name=value strings. When a stream is given, it is loaded first and the config's
 * parameters are copied over it, so same-named config parameters win. expandVariables fills gaps
 * from the servlet context and then expands variables across all properties.
 */
package cydarex.jrun;

import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.PropertiesUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * A ServiceConfig is a ServletConfig whose parameters are held as properties,
 * optionally loaded from a properties file.
 *
 */

public class ServiceConfig
  extends OrderedProperties
  implements ServletConfig
{
  private String name;
  private ServletContext sc;

  public ServiceConfig( ServletConfig sc )
  {
    copyConfig(sc);
  }

  public ServiceConfig( ServletConfig sc, InputStream is )
    throws IOException
  {
    if (is != null) {
      try {
	load(is);
      }
      finally {
	// The stream is closed even when loading fails, and close errors are ignored.
	if (is != null) {
	  try {
	    is.close();
	  }
	  catch (IOException ioe) {
	  }
	}
      }
    }

    copyConfig(sc);
  }

  public ServiceConfig( ServletConfig sc, String pathname )
    throws IOException
  {
    this(sc, new FileInputStream( pathname ));
  }

  public ServiceConfig( ServletContext sc, String name, String[] params )
  {
    this.name = name;
    this.sc = sc;

    if (params != null) {
      for (int x = 0; x < params.length; x++) {
	// Only the first '=' splits, so "a=b=c" stores key "a" with value "b=c"; entries without '='
	// are skipped.
	int index = params[x].indexOf('=');
	if (index != -1) {
	  put(params[x].substring(0,index), params[x].substring(index + 1));
	}
      }
    }
  }

  private void copyConfig(ServletConfig cfg) {
    name = cfg.getServletName();
    sc = cfg.getServletContext();
    Enumeration keys = cfg.getInitParameterNames();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      put(key, cfg.getInitParameter(key));
    }
  }

  public void expandVariables() {
    // merge the servlet context init parameters into these parameters

    if (sc != null) {
      Enumeration keys = sc.getInitParameterNames();
      while (keys.hasMoreElements()) {
	String key = (String)keys.nextElement();
	String dynamicKey = key + PropertiesUtil.DYNAMIC;

	// check the service def (this) and servlet engine (sc) for
	// properties with the dynamic variable value

	String dynamic = getProperty(dynamicKey);
	if (dynamic == null) {
	  dynamic = sc.getInitParameter(dynamicKey);
	}

	if (dynamic != null) {
	  // A dynamic value is copied in only when this config has no value for the key; a dynamic
	  // entry already held here stays unchanged.
	  if (get(key) == null || get(dynamicKey) != null) {
	    put(dynamicKey, dynamic);
	  }
	}
	
	if (key.endsWith(PropertiesUtil.DYNAMIC)) continue;

	String val = getProperty(key);
	// Values set here win, except the placeholder "{default}", which is replaced by the context's
	// value.
	if (val != null && !"{default}".equals(val)) continue;

	val = sc.getInitParameter(key);
	put(key, val);
      }
    }
    PropertiesUtil.expandVariables(this);
  }

  public String getInitParameter( String name )
  {
    return getProperty( name );
  }

  public Enumeration getInitParameterNames()
  {
    return propertyNames();
  }

  public ServletContext getServletContext()
  {
    return sc;
  }

  public String getServletName()
  {
    return name;
  }

  public void setServletContext(ServletContext sc)
  {
    this.sc = sc;
  }

  public void setServletName(String name)
  {
    this.name = name;
  }
}
