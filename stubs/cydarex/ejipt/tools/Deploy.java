// STAND-IN for the maker's EJB deploy tool, which cannot be had. EarDeploy has
// already copied each EJB module's jar into the server's deploy directory; this
// stand-in only lists the jars it finds there, and deploys nothing into an EJB server.
package cydarex.ejipt.tools;

import java.io.File;

public class Deploy
{
  public void deployJars()
  {
    list("deploy");
  }

  public void redeployJars()
  {
    list("redeploy");
  }

  private void list(String action)
  {
    File servers = new File(System.getProperty("ejipt.home", "."), "servers");
    File[] dirs = servers.listFiles();
    for (int i = 0; dirs != null && i < dirs.length; i++) {
      String[] jars = new File(dirs[i], "deploy").list();
      for (int j = 0; jars != null && j < jars.length; j++)
        System.out.println("EJB deploy stand-in: " + action + " " + new File(new File(dirs[i], "deploy"), jars[j]));
    }
  }
}
