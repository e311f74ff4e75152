package cydarex.jrun.logging;

import cydarex.jrun.Scheduler;
import cydarex.jrun.Service;
import cydarex.jrun.ServiceContext;
import cydarex.jrun.util.RB;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Queues log events and hands them to the listeners on a scheduler thread. Errors and warnings are
 * delivered at once. All loggers share a static registry so that events from different loggers go
 * out oldest first.
 */
public class ThreadedLogger implements LogEventListener, Runnable, Service
{

    private Vector listeners = new Vector();
    private Vector queue = new Vector();
    /**
     * Index of the next undelivered event. Slots before it are nulled rather than removed, so
     * indexes stay valid until the whole queue is cleared.
     */
    int queuePointer = 0;
    int sleepMS;
    boolean flushing;
    Object lockObject = new Object();
    ServiceContext serviceContext;
    Scheduler scheduler;

   /**
    * Flushes any pending events on shutdown.
    */
    public void destroy()
    {
        flush();
    }

   /**
    * Processes every queued event immediately.
    */
    public void flush()
    {
        // a logger without listeners has no queue
        if (queue == null || queue.isEmpty()) return;
        synchronized(lockObject)
        {
            flushing = true;
            // Drains the whole queue. With flushing set, processQueue skips the cross-logger
            // ordering check, so a flush cannot be postponed behind another logger's older event.
            while (processQueue()){}
            flushing = false;
        }
    }

   /**
    * Service init implementation.
    */
    public void init(ServiceContext ctx) throws Exception
    {
        if (ctx != null)
        {
            this.serviceContext = ctx;
            scheduler = (Scheduler)
                ctx.findService("jrun.Scheduler");
            // init(Properties) ran first, before the context was known: the inner
            // listeners that are services get it now.
            for (int i = 0; i < listeners.size(); i++)
                if (listeners.elementAt(i) instanceof Service)
                    ((Service) listeners.elementAt(i)).init(ctx);
        }
        if (scheduler == null)
            System.err.println
		(RB.getString(this, "Logging.NoScheduler"));
    }

   /**
    * Initialize the logger.
    * @param props The configuration properties
    */
    public void init(Properties props)
    {
        //  determine listeners
        String lstr = props.getProperty("listeners"); //  get the list
        //  if nobody is listening, then we don't log
        if (lstr == null)
        {
            // A null queue marks this logger as disabled, and logEvent then drops every event.
            queue = null;
            return;
        }
        //  get the sleep time
        String sstr = props.getProperty("sleep");
        // A missing or non-numeric sleep value, including a null from getProperty, falls back to
        // 500 ms.
        try{sleepMS = Integer.parseInt(sstr);}
        catch (Exception e){sleepMS = 500;}
        //  loop over the list, instantiate and init each one
        StringTokenizer st = new StringTokenizer(lstr, ",");
        while (st.hasMoreTokens())
        {
            String listener = st.nextToken().trim();
            String classname =
                props.getProperty(listener + ".class");
            if (classname != null) classname = classname.trim();
            LogEventListener lel = null;
            try
            {
                //  load and create the class
                Class cls = Class.forName(classname);
                lel = (LogEventListener) cls.newInstance();
            }
            catch (Throwable t) {
                System.err.println(RB.getString(this, "Logging.ErrorLoading",
			     classname, t.toString()));
                // the listener is left out
                continue;
	    }
            //  set up properties for this listener
            Properties lprops = new Properties();           //  listener props
            Enumeration keys = props.keys();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();   //  get a key
                // Keys with no dot are not handed to any listener.
                if (key.indexOf(".") == -1) continue;       //  not a listener
                // For listener "file", the key "file.name" is passed on as "name". Every other
                // dotted key is copied whole, so each listener also sees the other listeners'
                // keys.
                if (key.startsWith(listener))               //  it's ours
                {                                           //  key is "name."
                    lprops.put(                             //  grab propname
                        key.substring(listener.length() + 1),
                        props.getProperty(key));            //  and value
                }
                else                                        //  it's for all
                {
                    lprops.put(key, props.getProperty(key));
                }
            }
            //  init the listener
            lel.init(lprops);
            try
            {
                if (lel instanceof Service)
                {
                    ((Service)lel).init(this.serviceContext);
                }
                // A listener is kept only if its Service init did not throw. Otherwise it is
                // dropped without a message.
                listeners.addElement(lel);  //  add it
            }
            catch(Exception ex){}
        }
        //  register this instance
        threadedLoggers.addElement(this);
    }

    /**
     * Every initialised logger. Its monitor serialises delivery across loggers, and it is scanned
     * to keep their ordering.
     */
    private static Vector threadedLoggers = new Vector();

   /**
    * See if we are soon to process an event created before a given time.
    * @param evt The LogEvent to check
    * @return True if it will be before, false otherwise
    */
    protected boolean isEventBefore(LogEvent evt)
    {
        // True only when this logger's oldest pending event is strictly older than evt.
        boolean beforeFlg = false;
        //  check first object to see if it is soon to be processed
        if (!queue.isEmpty() &&
            ((LogEvent)queue.elementAt(queuePointer)).
                getTimestamp().getTime() < evt.getTimestamp().getTime())
            beforeFlg = true;
        return beforeFlg;
    }

   /**
    * Entry point to logger. This places things on a queue, which is
    * emptied in a strict first-in-first-out queue.
    * @param evt LogEvent to log.
    */
    public void logEvent(LogEvent evt)
    {
        if (queue == null) return;
        synchronized(lockObject)
        {
            //  depending on event level, many events are piled on the queue
            //  before any processing occurs
            queue.addElement(evt);
            //  errors and warnings are flushed immediately
            if ((evt instanceof ErrorLogEvent) ||
                (evt instanceof WarningLogEvent))
            {
                // Runs while lockObject is already held. Java monitors are reentrant, so flush can
                // take the lock again.
                flush();
            }
            //  otherwise we schedule this object to be run if the queue
            //  was empty before
            else
            {
                // Schedules only on the change from empty to one event, so each batch has a single
                // pending run. The time 0 is earlier than any now-plus-sleepMS reschedule.
                // Without a scheduler the events are delivered at once.
                if (scheduler == null)
                    flush();
                else if (queue.size() == 1)
                    scheduler.schedule(this, 0);
            }
        }
    }

   /**
    * Removes first event on queue and passes to listeners
    * @return Indication of whether more records in queue
    */
    protected boolean processQueue()
    {
        boolean moreLeft = true;
        // Nothing is left to deliver.
        if (queuePointer >= queue.size()) return false;
        synchronized(threadedLoggers)
        {
            //  get the queued message
            LogEvent evt = (LogEvent) queue.elementAt(queuePointer);
            //  loop over all threadedLoggers -- if another one holds
            //  an earlier pending event, then reschedule this object to
            //  run later
            if (!flushing && threadedLoggers.size() > 1)
            {
                // If another logger holds an older pending event, retry after sleepMS so output
                // stays in timestamp order across loggers.
                for (int i = 0; i < threadedLoggers.size(); i++)
                {
                    ThreadedLogger le =
                        (ThreadedLogger) threadedLoggers.elementAt(i);
                    if (le == this) continue;
                    if (le.isEventBefore(evt))
                    {
                        scheduler.schedule(this, System.currentTimeMillis()
                            + sleepMS);
                        return false;
                    }
                }
            }
            //  otherwise, we can do a log
            for (int i = 0; i < listeners.size(); i++)
                ((LogEventListener) listeners.elementAt(i)).logEvent(evt);
            // Drops the reference once it is delivered, while keeping later indexes unchanged.
            queue.setElementAt(null, queuePointer);
            queuePointer++;
            //  reset the queue once every event has been handled
            synchronized(lockObject)
            {
                // Done under lockObject so that logEvent cannot append between this check and the
                // clear.
                if (queuePointer >= queue.size())
                {
                    queue.removeAllElements();
                    queuePointer = 0;
                    moreLeft = false;
                }
            }
            // Listeners are flushed once per drained batch, not once per event.
            if (moreLeft == false)
            {
                for (int i = 0; i < listeners.size(); i++) {
                    ((LogEventListener)
                       listeners.elementAt(i)).flush();
                }
            }
        }
        //  return the indication for the run method
        return moreLeft;
    }

   /**
    * Called to pull things off the queue and process them
    */
    public void run()
    {
        //  if we are flushing, forget about processing one at a time
        if (flushing || queuePointer >= queue.size()) return;
        // Only one thread drains the queue at a time.
        synchronized(lockObject)        //  one thread only, please
        {                               //  process queue until empty
            while (processQueue()){}
        }
    }
}
