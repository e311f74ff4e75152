// STAND-IN for the maker's licence service, whose key check cannot be had.
// It refuses every key: it never registers itself as the licence service,
// so the server and its network services stop at their licence check.
package cydarex.jrun.license;

import cydarex.jrun.License;
import cydarex.jrun.ServletService;

public class JRun30License extends ServletService implements License
{
  public void init() throws Exception
  {
    getLogger().logError("License key refused: " + getInitParameter("key"));
  }

  public String getEditionCode()
  {
    return null;
  }

  public int getMaxConcurrency()
  {
    return 1;
  }

  public String getServletInfo()
  {
    return "License";
  }
}
