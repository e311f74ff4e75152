package cydarex.jrun.session;

import cydarex.jrun.NameSpace;
import cydarex.jrun.WorkerThread;
import cydarex.jrun.util.RB;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * This class implements the J2EE HttpSession interface.
 *
 * This is the class which manages attribute binding and 
 * invalidation of sessions.
 *
 */
public class JRunSession extends Hashtable implements HttpSession, Serializable, NameSpace {
    /**
     * Attributes are stored in the inherited Hashtable itself. Hashtable rejects null keys and
     * values with a NullPointerException.
     */
    private boolean sessionValid;
    private String id;
    private long lastAccessTime;
    private long creationTime;
    private long inactiveMs;
    /**
     * context and holder are not serialized. After deserializing, setContext and setHolder must be
     * called before invalidate, setMaxInactiveInterval or updateLastAccessTime. Only invalidate
     * tolerates a null holder.
     */
    private transient JRunSessionService context;
    private transient SessionHolder holder;

    public JRunSession(JRunSessionService context, String id, SessionHolder holder) {
        this.id = id;
        this.context = context;
        this.holder = holder;
        this.creationTime = WorkerThread.currentTimeMillis();
        // Zero marks a session the client has not yet returned with, which is what isNew tests.
        // updateLastAccessTime replaces it.
        this.lastAccessTime = 0;
        this.sessionValid = true;
    }
    
    /**
     * This notifies every bound listener without changing the table. unbindAll is its counterpart.
     */
    protected synchronized void bindAll() {
        for (Enumeration e = keys(); e.hasMoreElements();) {
             String key = (String)e.nextElement();
             Object value = get(key);
             if ((value != null) && (value instanceof HttpSessionBindingListener)) {
                 ((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this, key));
             }
        }           
    }
            
    /**
     * bindName, unbindName and resolveName skip both the validity check and listener notification.
     */
    public void bindName(String name, Object value) {
        put(name, value);
    }
    
    private void checkSessionValidity() throws IllegalStateException {
        if (!sessionValid) {
            throw new IllegalStateException(RB.getString(this,"JRunSession.Invalid"));
        }
    }       
    
    /**
     * Hashtable cannot hold null values, so a non-null get means the key is present.
     */
    public boolean containsName(String name) {
        return (get(name) != null);
    }
    
    
    /**
    * Returns the object bound with the specified name in this session 
    */
    public synchronized Object getAttribute(String key) throws IllegalStateException {
        checkSessionValidity();
        return get(key);
    }
    
    /**
    * Returns an Enumeration of String objects containing the names of all
    * the objects bound to this session 
    */
    public Enumeration getAttributeNames() throws IllegalStateException {
        checkSessionValidity();
        return keys();
    }
    
    /**
    * Returns the time when this session was created, measured in
    * milliseconds since midnight January 1, 1970 GMT 
    */
    public long getCreationTime() throws IllegalStateException {
        checkSessionValidity();
        return creationTime;
    }
    
    /**
    * Returns a string containing the unique identifier assigned to this session 
    */
    public String getId() {
        checkSessionValidity();
        return id;
    }
    
    /**
    * Returns the last time the client sent a request associated with this session, 
    * as the number of milliseconds since midnight January 1, 1970 GMT, and marked 
    * by the time the container received the request. 
    */
    public synchronized long getLastAccessedTime() throws IllegalStateException {
        checkSessionValidity();
        return lastAccessTime;
    }
    
    /**
    * Returns the maximum time interval, in seconds, that the servlet container will 
    * keep this session open between client accesses. 
    */
    public int getMaxInactiveInterval() {
        checkSessionValidity();
        // The result is truncated to whole seconds: 1500 ms gives 1. Values from
        // setMaxInactiveInterval are always multiples of 1000.
        return (int)(inactiveMs/1000);
    }
    
    public int getNameCount() {
        return size();
    }
    
    public Enumeration getNames() {
        return keys();
    }
    
    /** @deprecated */
     public HttpSessionContext getSessionContext() {
        checkSessionValidity();
        return context;
    }       
    
    /** @deprecated */
    public Object getValue(String key) throws IllegalStateException {
        checkSessionValidity();
        return get(key);
    }
    
    /** @deprecated */
    public String[] getValueNames() throws IllegalStateException {
        checkSessionValidity();
        int i = 0;
        String[] names = new String[size()];
        for (Enumeration e = keys(); e.hasMoreElements();) {
            names[i++] = new String((String)e.nextElement());
        }
        return names;
    }
        
    /**
    * Invalidates this session then unbinds any objects bound to it. 
    */
    public void invalidate() throws IllegalStateException {
        // The service is told first. Attributes are then removed while the session is still valid,
        // since removeAttribute throws on an invalid session. Only after that is the flag cleared.
        checkSessionValidity();
           
        context.invalidateSession(id);
        
        synchronized (this) {
            for (Enumeration e = keys(); e.hasMoreElements();) {
                removeAttribute((String)e.nextElement());
            }
        }
        
        sessionValid = false;
        if (holder != null) {
            holder.invalidate();
        }
    }
            
    /**
    * Returns true if the client does not yet know about the session 
    */
    public synchronized boolean isNew() throws IllegalStateException {
        checkSessionValidity();
        return (lastAccessTime == 0);
    }
    
    /** @deprecated */
    public void putValue(String key, Object value) throws IllegalStateException {
        checkSessionValidity();
        setAttribute(key, value);
    }
        
    /**
    * Removes the object bound with the specified name from this session. 
    */
    public synchronized void removeAttribute(String key) throws IllegalStateException {
        checkSessionValidity();
        Object value = remove(key);
        if ((value != null) && (value instanceof HttpSessionBindingListener)) {
            ((HttpSessionBindingListener)value).valueUnbound(new HttpSessionBindingEvent(this, key));
        }
    }
    
    /** @deprecated */
    public void removeValue(String key) throws IllegalStateException {
        checkSessionValidity();
        removeAttribute(key);
    }

    public Object resolveName(String name) {
        return get(name);
    }

    /**
    * Binds an object to this session, using the name specified. 
    */
    public synchronized void setAttribute(String key, Object object) throws IllegalStateException {
       checkSessionValidity();

       // The old value is unbound before the new one is bound. Storing the same listener again
       // fires valueUnbound and then valueBound on that object.
       Object value = put(key, object);
       
       if ((value != null) && (value instanceof HttpSessionBindingListener)) {
           ((HttpSessionBindingListener)value).valueUnbound(new HttpSessionBindingEvent(this, key));
       }
       
       if (object instanceof HttpSessionBindingListener) {
           ((HttpSessionBindingListener)object).valueBound(new HttpSessionBindingEvent(this, key));
       }
    }  
    
    protected void setContext(JRunSessionService context) {
        this.context = context;
    }
    
    protected void setHolder(SessionHolder holder) {
        this.holder = holder;
    }
    
    /**
    * Specifies the time, in seconds, between client requests before the servlet 
    * container will invalidate this session. 
    */ 
    public void setMaxInactiveInterval(int interval) {
        checkSessionValidity();
        // The 1000L multiplier keeps the product in long arithmetic, so Integer.MAX_VALUE seconds
        // (about 2.1e12 ms) does not overflow int.
        inactiveMs = 1000L * interval;
        holder.reschedule(inactiveMs);
    }
      
    public String toString() {
        return "ID=" + id + " " + super.toString();
    }
    
    protected synchronized void unbindAll() {
        for (Enumeration e = keys(); e.hasMoreElements();) {
             String key = (String)e.nextElement();
             Object value = get(key);
             if ((value != null) && (value instanceof HttpSessionBindingListener)) {
                 ((HttpSessionBindingListener)value).valueUnbound(new HttpSessionBindingEvent(this, key));
             }
        }           
    }
    
    public void unbindName(String name) {
        remove(name);
    }
    
     /**
      * The session and its holder get the same timestamp. There is no validity check here, and
      * holder must be non-null.
      */
     protected synchronized void updateLastAccessTime() {
        lastAccessTime = WorkerThread.currentTimeMillis();
        holder.setLastAccessTime(lastAccessTime);
    }
}
