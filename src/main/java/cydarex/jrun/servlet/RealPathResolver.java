package cydarex.jrun.servlet;

/**
 * Gives the real path of a web path, as the web server in front sees it.
 */
public interface RealPathResolver
{
  public String getRealPath(String path);
}
