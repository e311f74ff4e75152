/*
 * Acts at once as servlet context, servlet config and servlet, every view returning this same
 * object, backed by properties loaded from lib/global.properties under a given root directory. Its
 * working part is init-parameter lookup: the file's entries first, then Java system properties.
 * Besides that it reports version 2.2 and a fixed server info, writes log messages to standard
 * output or standard error, and answers null for any attribute; the remaining servlet methods
 * throw IllegalStateException.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.util.OrderedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * class BootContext
 *
 * Description: Bootstrap server context.
 * Minimal ServletContext implementation that provides access to automatic init parameters.
 *
 */

public class BootContext
extends OrderedProperties
implements ServletContext, Servlet, ServletConfig
{

  /*************************************
   **                                 **
   **   Constructor Section           **
   **                                 **
   *************************************/

  /**
  Contructor that loads the global.properties file to determine init parms.

  @param jrun_root root directory of JRun; used to find directory JRun installed in.
  */
  public BootContext(String jrun_root)
  {
    //  read in global.properties into this object
    String path = jrun_root + File.separator + "lib"+ File.separator+ "global.properties";
    // With a root of "/opt/app" on a Unix-like system the path is
    // "/opt/app/lib/global.properties".
    FileInputStream is = null;
    try
    {
      is = new FileInputStream(path);
      // Reads the file's key/value entries into this object, which is its own property table.
      load(is);
    }
    catch (IOException ie)
    {
      // A missing or unreadable file is only logged; construction still succeeds, and lookups then
      // fall back to system properties for keys the file did not supply.
      log("could not load global.properties",ie);
    }
    finally
    {
      // The stream is closed whether or not loading succeeded; an error while closing is ignored.
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException ie)
        {
        }
      }
    }
  }


  /*************************************
   **                                 **
   **   ServletContext Methods Section**
   **                                 **
   *************************************/
  public Object getAttribute(String name) { return null; }
  /**
   * No attributes are held: getAttribute answers null, while listing, setting or removing
   * attributes throws.
   */
  public Enumeration getAttributeNames() { throw new IllegalStateException("not implemented"); }
  public ServletContext getContext(String uri) { throw new IllegalStateException("not implemented"); }
  /**
   * An entry from the file wins over a system property of the same name; null is returned only
   * when neither has the key.
   */
  public String getInitParameter(String name) { 
	  String s = getProperty(name);
	  if (s == null) s = System.getProperty(name);
	  return s; 
  }
  /**
   * Lists only keys loaded from the file, not the system properties that getInitParameter can also
   * return.
   */
  public Enumeration getInitParameterNames() { return keys(); }
  /**
   * Together with getMinorVersion this reports servlet API version 2.2.
   */
  public int getMajorVersion() {return 2;}
  public String getMimeType(String file) { throw new IllegalStateException("not implemented"); }
  public int getMinorVersion() {return 2;}
  public RequestDispatcher getNamedDispatcher(String name) { throw new IllegalStateException("not implemented"); }
  public String getRealPath(String path) { throw new IllegalStateException("not implemented"); }
  public RequestDispatcher getRequestDispatcher(String path) { throw new IllegalStateException("not implemented"); }
  public URL getResource(String path) { throw new IllegalStateException("not implemented"); }
  public InputStream getResourceAsStream(String path) { throw new IllegalStateException("not implemented"); }
  public String getServerInfo() { return "JRun Bootstrap Context"; }

  public Servlet getServlet(String name) { throw new IllegalStateException("not implemented"); }
  /**
   * The config and context views are this same object, so init parameters seen through either come
   * from one table.
   */
  public ServletConfig getServletConfig() { return this; }
  public ServletContext getServletContext() { return this; }
  public String getServletInfo() { return getServerInfo(); }
  public String getServletName() { throw new IllegalStateException("not implemented"); }
  public Enumeration getServletNames() { throw new IllegalStateException("not implemented"); }
  public Enumeration getServlets() { throw new IllegalStateException("not implemented"); }
  public void init(ServletConfig config) { throw new IllegalStateException("not implemented"); }
  /**
   * Same as the Throwable form with the arguments in the other order; it only swaps them and
   * delegates.
   */
  public void log(Exception exception, String msg) { log (msg,exception); }
  public void log(String msg) { System.out.println(msg); }
  /**
   * Prints the message to standard error, then the stack trace; tw must not be null.
   */
  public void log(String msg, Throwable tw) { System.err.println(msg); tw.printStackTrace(); }
  public void removeAttribute(String name) { throw new IllegalStateException("not implemented"); }
  public void service(ServletRequest req, ServletResponse res) { throw new IllegalStateException("not implemented"); }
  public void setAttribute(String name, Object object) { throw new IllegalStateException("not implemented"); }
  public void destroy() { throw new IllegalStateException("not implemented"); }

}
