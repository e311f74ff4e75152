/*
 * Null-object singleton for Resource: every operation except instance() throws
 * IllegalStateException, so an unset holder fails at once instead of with a NullPointerException.
 * ResourceProxy substitutes it when given null.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;

import java.io.IOException;

public class NilResource implements Resource {
  public static final NilResource INSTANCE = new NilResource();

  /**
   * Private so that INSTANCE, also returned by instance(), stays the only object.
   */
  private NilResource() {
  }

  public void delete() throws IOException {
    throw new IllegalStateException();
  }

  public boolean exists() {
    throw new IllegalStateException();
  }

  public java.io.InputStream getInputStream() throws IOException {
    throw new IllegalStateException();
  }

  public long getLastModified() {
    throw new IllegalStateException();
  }

  public String getName() {
    throw new IllegalStateException();
  }

  public java.io.OutputStream getOutputStream() throws IOException {
    throw new IllegalStateException();
  }

  public String getRealPath() {
    throw new IllegalStateException();
  }

  public long getSize() {
    throw new IllegalStateException();
  }

  public static cydarex.jrun.Resource instance() {
    return INSTANCE;
  }

  public boolean isReadable() {
    throw new IllegalStateException();
  }

  public boolean isWritable() {
    throw new IllegalStateException();
  }

  public void renameTo(String name) throws IOException {
    throw new IllegalStateException();
  }
}
