package cydarex.jrun.security;

import cydarex.jrun.NameSpace;
import cydarex.jrun.WorkerThread;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.servlet.ForwardRequest;

import java.security.Permission;
import java.util.Enumeration;

import javax.servlet.ServletConfig;

/**
 * The base of the servlet security managers. It restricts only what a
 * subclass checks, and only while a servlet runs: code of the server itself
 * is not held back. A subclass reads the server's <code>security.*</code>
 * settings in init(), which runs when the first servlet is checked.
 */
public class JRunSecurityManager extends SecurityManager
{
  private boolean initialized;
  private ThreadLocal checking = new ThreadLocal();

  /**
   * Reads the settings; subclasses do their part here.
   */
  public void init()
  {
  }

  /**
   * No permission is checked beyond the checks that a subclass makes.
   */
  public void checkPermission(Permission perm)
  {
  }

  public void checkPermission(Permission perm, Object context)
  {
  }

  /**
   * The name of the servlet that the current worker thread runs, or null
   * outside a servlet.
   */
  public String getCurrentServlet()
  {
    // What this method does itself, such as loading a class, is checked too: that check is
    // the server's, not a servlet's.
    if (checking.get() != null) return null;
    checking.set(Boolean.TRUE);
    try {
      Thread thread = Thread.currentThread();
      if (!(thread instanceof WorkerThread)) return null;
      Object request = ((WorkerThread) thread).getServletRequest();
      if (!(request instanceof ForwardRequest)) return null;
      String name = ((ForwardRequest) request).getServletName();
      synchronized (this) {
        if (name != null && !initialized) {
          initialized = true;
          init();
        }
      }
      return name;
    } finally {
      checking.remove();
    }
  }

  /**
   * A setting of the running server.
   */
  public String getInitParameter(String name)
  {
    NameSpace jvms = (NameSpace) GlobalNameSpace.getNameSpace().resolveName("/jvms");
    if (jvms == null) return null;
    for (Enumeration e = jvms.getNames(); e.hasMoreElements(); ) {
      Object jvm = jvms.resolveName((String) e.nextElement());
      if (jvm instanceof ServletConfig) return ((ServletConfig) jvm).getInitParameter(name);
    }
    return null;
  }
}
