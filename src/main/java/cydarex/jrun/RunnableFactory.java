package cydarex.jrun;

/**
 * Factory interface for classes accepting work runnables and
 * executing them in threads. The factory allows the controlling
 * service to determine when threads are started or stopped, and
 * the parameters for the objects to execute on the threads.
 *
 */
public interface RunnableFactory {

  /**
   * Constant used to note that the given Runnable was terminated
   * since it ran too long and used too much of the system's resources.
   */
  public final static int BUSY = 1;

  /**
   * Constant used to note that the given Runnable was terminated
   * since the service or engine is now being shut down.
   */
  public final static int SHUTDOWN = 2;

  /**
   * Constant used to note that the given Runnable was terminated
   * since exceptions occured while the work was being executed.
   */
  public final static int EXCEPTION = 3;

  /**
   * Creates a Runnable instance appropriate to the current status
   * of the service.
   *
   * @return Runnable to be run by a ThreadPool
   * @exception InterruptedException on service shutdown
   */
  public Runnable createRunnable() throws InterruptedException;

  /**
   * Destroy the given Runnable, freeing up its allocated resources.
   *
   * @param r the Runnable to destroy
   * @param problemCode 0 if no problem, otherwise the code
   * telling why the runnable was terminated abnormally
   */
  public void destroyRunnable(Runnable r, int problemCode);

  /**
   * Causes the given Runnable to be swapped for a preferred
   * replacement. The Runnable is not required to be
   * swapped (making swapRunnable the equivalent of
   * <i>return r;</i>).
   *
   * @param r the Runnable which is to be replaced if required
   * @return the replacement for the Runnable
   */
  public Runnable swapRunnable(Runnable r) throws InterruptedException;
}
