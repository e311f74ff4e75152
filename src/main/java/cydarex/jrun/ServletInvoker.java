package cydarex.jrun;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One link of the chain through which a web application calls its servlets;
 * each link hands the call on to the next.
 *
 */
public interface ServletInvoker
{
  public void service(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException;

  public void setNextInvoker(ServletInvoker next);
}
