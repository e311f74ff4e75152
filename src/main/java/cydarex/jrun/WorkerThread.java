/*
 * Runs one handler of a ThreadPool. It registers itself in the global namespace under "/threads/"
 * plus its name, then loops: it fetches a request with createRunnable, then alternates run and
 * swapRunnable until the swap returns null. An InterruptedException or a set interrupt status ends
 * the loop, after which it unbinds and calls cleanupHandler. It also holds per-thread attributes
 * (some cleared at each markStart), the request object and a start time, and forwards NameSpace
 * calls to its own table.
 */
package cydarex.jrun;

import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.RB;

import java.util.Enumeration;

public class WorkerThread extends Thread implements NameSpace {
    private NameSpace _naming;

    private Logger log;
    private Object request;
    
    /**
     * Set by interrupt and never cleared, so it survives even when the interrupt status is
     * cleared, as by the caught wait in ThreadPool.run.
     */
    private boolean shutdown;
    private boolean methodTimingEnabled;
    private long startTime;

    /**
     * Cleared by ThreadPool.createRunnable on the first call, when the pool stops counting this
     * thread as just spawned.
     */
    boolean isNew;
    boolean hasRemovableAttributes;
    private HashtableNS attrTable;
    private HashtableNS removeTable;
    
    /**
     * Indexed by loc in run, so logs name the stage that failed: 0 fetching, 1 running, 2
     * swapping.
     */
    String[] messages = {"creating", "running", "swapping"};

    public WorkerThread (ThreadGroup tp, String nm, Logger log) {

	super(tp, nm);
	_naming = new HashtableNS();
	
	this.methodTimingEnabled = true;
	this.shutdown = false;
	this.attrTable = new HashtableNS();
	this.removeTable = new HashtableNS();
	this.log = log;
	this.isNew = true;
    }
    
    public void bindName(String name, Object ns) {
        _naming.bindName(name, ns);
    }
    public boolean containsName(String name) {
        return _naming.containsName(name);
    }
    /**
     * On a WorkerThread this returns the start time of the current request as set by markStart,
     * not the clock, and 0 before the first markStart; other threads get the real time.
     */
    public static final long currentTimeMillis() {
        Thread current = Thread.currentThread();
        if (current instanceof WorkerThread) {
            return ((WorkerThread)current).getStartTime();
        }
	return System.currentTimeMillis();
    }
    public Object getAttribute(String name) {
    	return attrTable.get(name);
    }
    public Enumeration getAttributeNames() {
    	return attrTable.keys();
    }
    public int getNameCount() {
        return _naming.getNameCount();
    }
    public Enumeration getNames() {
        return _naming.getNames();
    }
    public Object getServletRequest() {
    	return request;
    }
    public long getStartTime() {
    	return startTime;
    }
    
    /**
     * ThreadPool.shutdown relies on this override to set the flag that swapRunnable checks.
     */
    public void interrupt() {
        shutdown = true;
        super.interrupt();
    }

    public boolean isMethodTimingEnabled() {
    	return methodTimingEnabled;
    }
    
    public boolean isShutdown() {
        return shutdown;
    }
    public void markStart() {
        markStart(System.currentTimeMillis());
    }
    
    /**
     * ThreadPool.run calls this before each request, so attributes set with removeWhenDone last
     * only until the next request starts.
     */
    public void markStart(long startTime) {
    	this.startTime = startTime;
    	removeAttributes();
    }
    
    public void removeAttribute(String name) {
    	attrTable.remove(name);
    	removeTable.remove(name);
    }
    
    protected void removeAttributes() {
    	if (!hasRemovableAttributes) {
    	    return;
    	}
    	boolean hasRemovedAny = false;
    	Enumeration e = removeTable.keys();
    	while (e.hasMoreElements()) {
    	    removeAttribute((String)e.nextElement());
    	    hasRemovedAny = true;
    	}
    	if (hasRemovedAny) {
    	    removeTable.clear();
    	}
    	hasRemovableAttributes = false;
    }
    
    public Object resolveName(String name) {
        return _naming.resolveName(name);
    }
    
    public void run() {
        GlobalNameSpace.getNameSpace().bindName("/threads/" + getName(),
          this);
        // Throws ClassCastException unless the thread group given to the constructor is a
        // ThreadPool.
        ThreadPool pool = (ThreadPool)getThreadGroup();
        try {
            Runnable r = null;
            int loc = 0;
            while (true) {
                loc = 0;
                r = null;
                try {
                    r = pool.createRunnable();
                    while (r != null) {
                        loc = 1;
                        pool.run(r);
                        loc = 2;
                        r = pool.swapRunnable(r);
                    }
                } catch (InterruptedException e) {
                    // swapRunnable has destroyed the request it held before throwing this.
                    r = null;
                    if (log.isDebugEnabled()) {
                        log.logDebug(RB.getString(this,
                          "ThreadConfigHandler.Exception", 
                          getName(), messages[loc]), e);
                    }
                    break;
                } catch (Throwable t) {
                    // Any other failure is logged, and the thread keeps serving.
                    log.logError(RB.getString(this,
                      "ThreadConfigHandler.Throwable", 
                      getName(), messages[loc]), t);
                } finally {                  
                    // r is still set only when an exception left the inner loop holding a request.
                    // It is destroyed with reason EXCEPTION.
                    if (r != null) {
                        pool.destroyRunnable(r, RunnableFactory.EXCEPTION);
                    }
                }
                // createRunnable can return null without throwing, so the interrupt status is
                // checked here as well.
                if (isInterrupted()) {
                    break;
                }
            }
        } finally {
            // Runs on every exit, so the namespace entry and the pool's counts are released even
            // after an Error.
            GlobalNameSpace.getNameSpace().unbindName("/threads/" + getName());
            pool.cleanupHandler(this);
        }
    }
    
    public void setAttribute(String name, Object value) {
    	setAttribute(name, value, false);
    }
    /**
     * A null value removes the attribute. A later plain set of a name already marked keeps it
     * marked for removal.
     */
    public void setAttribute(String name, Object value, boolean removeWhenDone) {
    	if (value != null) {
	    attrTable.put(name, value);
	    if (removeWhenDone && removeTable.get(name) == null) {
	        removeTable.put(name, name);
		hasRemovableAttributes = true;
            }
        } else {
            removeAttribute(name);
        }
    }
    public void setMethodTimingEnabled(boolean enable) {
    	methodTimingEnabled = enable;
    }
    public void setServletRequest(Object request) {
    	this.request = request;
    }
    public void unbindName(String name) {
        _naming.unbindName(name);
    }
}
