/*
 * Runs tasks at their deadlines on a one-thread ThreadPool. schedule pushes a task into a min-heap
 * keyed by deadline and wakes the pool. The pool's thread calls createRunnable, which blocks on
 * lock until the earliest deadline has passed and then pops that task; every heap access happens
 * under lock.
 */
package cydarex.jrun.scheduler;

import cydarex.jrun.RunnableFactory;
import cydarex.jrun.Scheduler;
import cydarex.jrun.ServletService;
import cydarex.jrun.ThreadPool;

public class SchedulerService extends ServletService
                              implements Scheduler,
                                         RunnableFactory,
                                         Runnable {

   // binary heap of deadlines and their tasks
   private long times[] = new long[10];
   /**
    * tasks[i] belongs to times[i]; every heap move shifts both arrays together.
    */
   private Runnable tasks[] = new Runnable[times.length];
   private int count = 0;
   private Object lock = new Object();
   private ThreadPool tc;
   private int idleTimeout;
  
   
   public Runnable createRunnable()
      throws InterruptedException {
	  synchronized (lock) {
		  long now = System.currentTimeMillis();
		  // Rechecked after every wake, since a notify from schedule may bring an earlier deadline
		  // or the wait may end early.
		  while (count == 0 || now < times[0]) {
			  if (count == 0) {
				  lock.wait();					// initial wait
			  } else {
				  long waitfor = times[0] - now;
				  lock.wait(waitfor);			// wait until the earliest deadline
			  }
			  now = System.currentTimeMillis();
		  }
		  Runnable task = remove();
		  // Wakes one other waiter, if any, so it checks the new head of the heap.
		  lock.notify();						// pass along the baton
		  return task;
	  }
   }

   public Runnable swapRunnable(Runnable oldTask)
      throws InterruptedException {
      return null;								// must be scheduled
   }

   public void destroy() {
      tc.shutdown();
      super.destroy();
   }

	public void destroyRunnable(Runnable r, int id) {
		if (getLogger().isDebugEnabled())
			getLogger().logDebug("destroy runnable " + r);
	}

   public String getServletInfo() {
      return "JRun Scheduler Service";
   }

   public void init()
      throws Exception {
      idleTimeout = 
         1000 * getIntegerParameter("timeout", 60);
      tc = new ThreadPool(getServiceName(), this, getLogger());
      tc.setMaxThreads(1);
      tc.setActiveThreads(1);
      tc.setMinThreads(1);
      if ( getBooleanParameter("testmode", false) ) {
         getLogger().logInfo("starting test mode");
         // In test mode the service schedules itself every 1000 ms, so run logs a tick each
         // second.
         new PeriodicRunnable(this, this, 1000);
      }
      registerService(this);
   }
  
   private void insert(Runnable r, long deadline) {
      // Both arrays double together when full, from 10 to 20 and so on.
      if (count == times.length) {
         long times2[] = new long[count * 2];
         System.arraycopy(times, 0, times2, 0, count);
         times = times2;
         Runnable tasks2[] = new Runnable[count * 2];
         System.arraycopy(tasks, 0, tasks2, 0, count);
         tasks = tasks2;
      }
      int s = count++;
      // Node 0's only child is 1, and any other node i has children 2i and 2i+1, so the parent of
      // s is s/2; the new entry rises while it is earlier than its parent.
      int t = s / 2;
      times[s] = deadline;
      tasks[s] = r;
      while (s > 0 && times[s] < times[t]) {
         long tmp = times[s];
         times[s] = times[t];
         times[t] = tmp;						// swap times
         Runnable task = tasks[s];
         tasks[s] = tasks[t];
         tasks[t] = task;						// swap tasks
         s = t;
         t = s / 2;
      }
   }
  
   /**
    * Needs count above 0. It returns the root task, moves the last entry to the root and sinks it
    * below its earlier child until no child is earlier.
    */
   private Runnable remove() {
      Runnable r = tasks[0];					// return task at top
      tasks[0] = tasks[--count];
      times[0] = times[count];
      tasks[count] = null;						// redist former tail
      int s = (count + 1) / 2;
      int i = 0;
      while (i < s) {
         int t = 2 * i;  						// pick min from i and i+1
         if (t + 1 < count && times[t + 1] < times[t]) ++t;
         // move to the root
         if (times[i] > times[t]) {
        	 long a = times[i];
        	 times[i] = times[t];
        	 times[t] = a;						// swap times
        	 Runnable task = tasks[i];
        	 tasks[i] = tasks[t];
        	 tasks[t] = task;					// swap tasks
         } else
            break;								// short-circuit
         i = t;
      }
      return r;									// return task
   }
  
   public void run() {							// runnable
      getLogger().logInfo("tick");
   }

   public void schedule(Runnable r, long aptime) {
      synchronized (lock) {
         insert(r, aptime);
         // Wakes the pool thread waiting in createRunnable so it recomputes its wait against the
         // new head.
         lock.notify();							// give thread runnable
      }
   }

}
