package cydarex.jrun;

/**
 * Runs tasks at a given time. Services find the scheduler service through
 * <code>jrun.Scheduler</code>.
 *
 */
public interface Scheduler
{
  /**
   * Runs <var>task</var> once at <var>when</var>, in epoch milliseconds.
   */
  public void schedule(Runnable task, long when);
}
