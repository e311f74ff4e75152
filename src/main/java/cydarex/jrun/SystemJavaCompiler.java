/*
 * Compiles one source file in process with the compiler from ToolProvider, with the source's own
 * directory both on the classpath and as the output directory. It fails unless the compiler
 * returns 0 and the expected class file exists.
 */
package cydarex.jrun;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.tools.ToolProvider;

/**
 * A JavaCompiler on the JDK's own compiler (javax.tools). The class is
 * written beside its source.
 */
public class SystemJavaCompiler implements JavaCompiler
{
  private String classpath = System.getProperty("java.class.path");

  public void compile(String sourcePathname, String targetClassname)
    throws IOException, CompilationFailedException
  {
    javax.tools.JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    if (javac == null) throw new IOException("no Java compiler in this runtime");
    File source = new File(sourcePathname);
    String dir = source.getAbsoluteFile().getParent();
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    int status = javac.run(null, errors, errors, "-nowarn", "-encoding", "UTF-8",
                           "-cp", classpath + File.pathSeparator + dir, "-d", dir, source.getPath());
    // A dotted target name is looked for under package directories below the output directory,
    // where -d puts it; the compiler's output on both streams becomes the message.
    if (status != 0 || !new File(dir, targetClassname.replace('.', File.separatorChar) + ".class").exists())
      throw new CompilationFailedException(errors.toString());
  }

  public String getClasspath()
  {
    return classpath;
  }

  public void setClasspath(String path)
  {
    classpath = path;
  }
}
