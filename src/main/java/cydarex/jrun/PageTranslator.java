package cydarex.jrun;

import javax.servlet.ServletException;

/**
 * Translates page requests into servlets, handling details
 * of file type and mapping incoming requests to outgoing
 * servlet mappings.
 *
 */
public interface PageTranslator
{
  /**
   * Finds the servlet name to use for a given url. The name is
   * persistent for any url and can be used to name the servlet for
   * storage in a table.
   *
   * @param realPath actual path of the url
   * @return String of the corresponding servlet name
   */
  public String getServletName(String realPath);

  /**
   * Compiles a given page and reinstantiates it for execution.
   *
   * @param realPath actual path of the url
   * @param forceCompile true to force the compilation, false to not
   * @exception ServletException if the servlet fails in any way
   */
  public void translatePage(String realPath, boolean forceCompile)
    throws ServletException;
}
