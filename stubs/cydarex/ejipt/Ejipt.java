// STAND-IN for the maker's EJB server, a whole server program that cannot be had. It
// runs no beans: it only has the members the project's code calls, so that the EJB
// service starts, and points the class server properties at the loopback.
package cydarex.ejipt;

public class Ejipt
{
  public Ejipt(boolean embedded) throws Exception
  {
  }

  public static void prepareEnvironment(boolean embedded)
  {
  }

  /**
   * Sets the class server's address, which the naming context and the
   * binding services read, to this machine.
   */
  public static void prepareProperties(java.util.Properties props)
  {
    if (System.getProperty("ejipt.classServer.host") == null)
      System.setProperty("ejipt.classServer.host", "127.0.0.1");
    if (System.getProperty("ejipt.classServer.port") == null)
      System.setProperty("ejipt.classServer.port", "2323");
  }

  public void start() throws Exception
  {
    logMessage("EJB server stand-in started");
  }

  public void export(int port) throws Exception
  {
  }

  public void unexport() throws Exception
  {
  }

  public void stop() throws Exception
  {
    logMessage("EJB server stand-in stopped");
  }

  public ClassLoader getStubLoader()
  {
    return getClass().getClassLoader();
  }

  public void logError(String message)
  {
  }

  public void logException(Exception e)
  {
  }

  public void logException(String message, Exception e)
  {
  }

  public void logMessage(String message)
  {
  }

  public void logWarning(String message)
  {
  }
}
