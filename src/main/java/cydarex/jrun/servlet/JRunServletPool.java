/*
 * Serves a SingleThreadModel servlet from a stack of idle instances of its class. The constructor
 * stacks the given servlet first and fills the stack to at least one instance. init initializes
 * every stacked instance with one config. service pops an idle instance, or creates and
 * initializes one when none is idle, runs the request on it and pushes it back. The pool's monitor
 * guards only the pop and push, so requests run concurrently on different instances.
 */
package cydarex.jrun.servlet;

import java.io.IOException;
import java.util.Stack;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class JRunServletPool extends Stack implements Servlet {    

    private Class servletClass;
    private Servlet servlet;
    private ServletConfig config;
    private int initialSize;

    public JRunServletPool(int initialSize, Servlet servlet, Class cls) 
    throws InstantiationException, IllegalAccessException  {
        super();
        Servlet s = servlet;
        this.servlet = servlet;
        this.config = config;
        this.servletClass = cls;

        // Sizes below 1 are raised to 1, so a size of 0 still stacks the given servlet.
        if (initialSize < 1)
            initialSize = 1;

        while (size() < initialSize) {
            push(s);
            s = (Servlet) cls.newInstance();
        }
    }

    public void destroy() {
        // The given servlet is destroyed with the pool when it stands in it, else on its own.
        boolean pooled = contains(servlet);
        // Only idle instances are destroyed here; an instance held by a running request is outside
        // the stack at this point.
        while (!isEmpty()) {
            Servlet s = (Servlet)pop();
            s.destroy();
        }

        if (!pooled)
            servlet.destroy();
    }

    public Servlet getServlet() {
        return servlet;
    }

    public ServletConfig getServletConfig() {
        return config;
    }

    public String getServletInfo() {
        return servlet.getServletInfo();
    }

    public void init(ServletConfig config) throws ServletException {    
        this.config = config;
        Servlet s;

        // Only instances on the stack at init time are initialized here; instances created later
        // are initialized in service.
        for (int i=0; i < elementCount; i++) {
            s = (Servlet)elementData[i];
            s.init(config);
        }
    }

    public void service(ServletRequest req, ServletResponse res) 
    throws IOException, ServletException {

        Servlet pooledServlet;

        synchronized (this) {
            // With no idle instance the pool grows by one, and that instance is pushed back after
            // the request, so the stack can exceed its initial size.
            if (isEmpty() )  {
                try {
                    pooledServlet = (Servlet) servletClass.newInstance();
                }catch (Exception ex) {
                    throw new ServletException(ex);
                }

                pooledServlet.init(config);
            }else {
                pooledServlet = (Servlet)pop();
            }
        }

        try {
            pooledServlet.service(req, res);
        } finally {
            synchronized(this) {
                push(pooledServlet);
            }
	}
    }

}
