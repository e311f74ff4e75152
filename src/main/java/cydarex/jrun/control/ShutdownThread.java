/*
 * Sleeps for the given number of seconds, prints a forced-shutdown message to standard error, then
 * exits the JVM with the stored return code.
 */
package cydarex.jrun.control;

import cydarex.jrun.util.RB;

class ShutdownThread extends Thread {
  private int returnCode;
  private int time;

  ShutdownThread(int code, int delay) {
    super(new ThreadGroup("shutdown group"), "shutdown thread");
    returnCode = code;
    time = delay;
    setDaemon(true);
  }

  public void run() {
    try {
      Thread.sleep(time*1000);
      System.err.println(RB.getString(this, 
                                      "ShutdownThread.ForcedShutdown"));
    } catch (InterruptedException badEx) {
    } finally {
      // Runs in finally, so an interrupt skips only the message and never the exit.
      System.exit(returnCode);
    }
  }
}
