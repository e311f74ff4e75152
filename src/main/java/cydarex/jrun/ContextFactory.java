package cydarex.jrun;

import cydarex.jrun.jndi.LocalContext;
import cydarex.jrun.util.RB;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * A provider of JNDI initial contexts for services in the Java Virtual Machine.
 *
 */
public final class ContextFactory implements InitialContextFactory
{
  /**
   * Stays null if the static initializer fails.
   */
  private static Context DEFAULT_CONTEXT;
  private static Context INITIAL_CONTEXT;

  private static RB rb = new RB("cydarex/jrun/resource");

  static {
    try {
      // Built once when the class loads. A failure is only printed, not rethrown, so loading the
      // class never fails here.
      DEFAULT_CONTEXT = new LocalContext(new Properties());
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Retrieves the initial context for services in this JVM.
   *
   * @return Context for the JVM.
   * @exception NamingException if an error occurs retrieving the context.
   */
  public static Context getInitialContext() throws NamingException
  {
    if (INITIAL_CONTEXT == null) {
      // The null check is repeated under the lock, so INITIAL_CONTEXT is assigned once and always
      // ends up as DEFAULT_CONTEXT.
      synchronized (DEFAULT_CONTEXT) {
        if (INITIAL_CONTEXT == null) {
          INITIAL_CONTEXT = DEFAULT_CONTEXT;
        }
      }
    }

    return INITIAL_CONTEXT;
  }

  /**
   * Gets the InitialContext to be used by a Context.
   *
   * @param environment environment used to create the initial Context.
   * @return the initial Context implementation.
   */
  public Context getInitialContext(Hashtable environment)
		throws NamingException
  {
    // The environment is ignored, so every caller gets the same JVM-wide context.
    return getInitialContext();
  }
}
