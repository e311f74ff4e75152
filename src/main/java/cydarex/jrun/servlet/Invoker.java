package cydarex.jrun.servlet;

import cydarex.jrun.util.RB;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is very simple.  All it does is look at what the last part of
 * the URI path and it assumes this is the name of the servlet to forward to.
 * For a URL like http://host.example/servlet/HelloWorld,  Your servlet
 * should be specified with a request-pattern specified as "/servlet/*". 
 */
public class Invoker extends GenericServlet {

    /**
     * Returns information about this servlet.
     * @return  information about this servlet.
     */
    public String getServletInfo() {
        return RB.getString(this, "Invoker.ServletInfo");
    }
    
    /**
     * This servlet will forward the request depending on the URI path being requested.
     * @param req  the servlet request (contains URL requested).
     * @param res  the servlet response (needed for forward).
     */
    public void service(ServletRequest req, ServletResponse res) throws IOException, ServletException {
        // Both casts assume HTTP. In the forward branch, req must also be a ForwardRequest.
        HttpServletRequest hreq = (HttpServletRequest) req;
        HttpServletResponse hres = (HttpServletResponse) res;
        String servletPath;
        boolean included;
        
        // Determine the correct servletPath for the servlet to dispatch to this uri
        String uriServletPath = (String) req.getAttribute("javax.servlet.include.servlet_path");
        String servletName;
        
        // Check if we are in a forwarding or inclusion situation
        if (uriServletPath == null) {
            // Compute the servletName as the filename w/o a '.' in it
            included = false;
            uriServletPath = hreq.getServletPath();
            servletPath = hreq.getPathInfo();
        }
        else {
            // Computation the servletName from the included request
            included = true;
            servletPath = (String) req.getAttribute("javax.servlet.include.path_info");
        }

        // When there is no path info we
        // assume that the servlet path is the filename of the servlet to run with
        // the last '.' removed
        if (servletPath == null) {
            int si = uriServletPath.lastIndexOf('/');
            int ei = uriServletPath.lastIndexOf('.');
            if (ei == -1)
                ei = uriServletPath.length();
            
            // When forwarding from a relative path, there may not be a '/'
            if (si != -1)
                // use everything to the right of it
                servletName = uriServletPath.substring(si + 1, ei);
            else
                // use the entire servletPath as the name
                servletName = uriServletPath.substring(0, ei);
        }
        else {
            // If we have a servletPath on the right then use that
            // to make a new servletPath by computing the first segment
            // of this path.
            int i = servletPath.indexOf('/', 1);
            if (i != -1) {
                servletName = servletPath.substring(1, i);
                uriServletPath = uriServletPath.concat( servletPath.substring(0, i) );
                servletPath = servletPath.substring(i);
            }
            else {
                servletName = servletPath.substring(1);
                uriServletPath = uriServletPath.concat(servletPath);
                servletPath = null;
            }
        }
        
        // Find the preregistered servlet with this name
        RequestDispatcher rd = getServletContext().getNamedDispatcher(servletName);
        if (rd == null)
            // error when servlet name is not registered
            hres.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, RB.getString(this, "Invoker.NoServlet", servletName));
        else {
            // Include or forward to the found servlet using the found servlet info
            // as attributes (when included) or as servlet fields (when forwarded)
            if (included) {
                // The include attributes are rewritten so the target sees its own paths. A stale
                // path_info is removed rather than left behind.
                req.setAttribute("javax.servlet.include.servlet_path", uriServletPath);
                if (servletPath != null)
                    req.setAttribute("javax.servlet.include.path_info", servletPath);
                else
                    req.removeAttribute("javax.servlet.include.path_info");
            }
            else {
                ForwardRequest fr = (ForwardRequest) req;
                fr.setServletPath(uriServletPath);
                fr.setPathInfo(servletPath);
            }
            if (included)
                rd.include(req, res);
            else
                rd.forward(req, res);
        }
    }
}
