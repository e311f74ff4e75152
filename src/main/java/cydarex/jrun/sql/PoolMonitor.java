package cydarex.jrun.sql;

/**
 * Every interval, advances the pool's clock and closes the connections that
 * the pool has put aside as idle too long or broken; it ends with the pool.
 */
class PoolMonitor extends Thread
{
  private PooledDataSource pool;

  PoolMonitor(PooledDataSource pool)
  {
    super("PoolMonitor");
    this.pool = pool;
  }

  public void run()
  {
    while (!pool.isDone()) {
      try {
        Thread.sleep(pool.interval > 0 ? pool.interval : 1000);
      } catch (InterruptedException e) {
        return;
      }
      pool.setTime(System.currentTimeMillis());
      synchronized (pool) {
        if (!pool.isDone()) pool.cleanup();
      }
    }
  }
}
