package cydarex.jrun;

import java.io.IOException;

/**
 * The JavaCompiler interface allows a class to translate
 * a Java source module to a compiled class.
 *
 */
public interface JavaCompiler
{
  /**
   * Compiles a Java source module into a class.
   *
   * @param sourcePathname name of the source file
   * @param targetClassname name of the class to produce
   * @exception IOException if any file i/o error occurs
   * @exception CompilationFailedException if the compilation fails
   */
  public void compile(String sourcePathname, String targetClassname)
	throws IOException, CompilationFailedException;
    
  /**
   * Get the java classpath to be used by the compiler.
   *
   * @return the classpath
   */
  public String getClasspath();
    
  /**
   * Set the java classpath to be used by the compiler.
   *
   * @param path the classpath
   */
  public void setClasspath(String path);
}
