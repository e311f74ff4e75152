package cydarex.jrun.servlets;

import javax.servlet.http.HttpServlet;

/**
 * The base of the server's own servlets.
 */
public abstract class BaseServlet extends HttpServlet {
}
