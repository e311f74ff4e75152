package cydarex.jrun;

/**
 * Thrown by a JavaCompiler when the source does not compile; the message
 * holds the compiler's errors.
 */
public class CompilationFailedException extends Exception
{
  public CompilationFailedException(String errors)
  {
    super(errors);
  }
}
