package cydarex.jrun;

/**
 * Ends the server process with an exit code; the start class is one, and
 * an embedder may set its own.
 *
 */
public interface JRunExitHandler
{
  public void exitJRun(int code);
}
