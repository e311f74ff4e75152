/*
 * Null-object singleton for ResourceContainer: every container and resource method, including the
 * protected setResourceContainer, throws IllegalStateException, and only INSTANCE is handed out
 * through instance(). ResourceContainerProxy falls back to it when constructed or reset with null,
 * so a proxy with nothing behind it fails loudly on first use.
 */
package cydarex.jrun.resource;

import java.io.IOException;
import java.util.Enumeration;

public class NilResourceContainer implements cydarex.jrun.ResourceContainer {
  public static final NilResourceContainer INSTANCE = new NilResourceContainer();

  /**
   * Private constructor keeps INSTANCE the sole object, so callers may compare against it by
   * identity.
   */
  private NilResourceContainer() {
  }

  /**
   * Even queries like containsResource and exists throw rather than answer false, so code cannot
   * mistake the placeholder for an empty container.
   */
  public boolean containsResource(String pathname) {
    throw new IllegalStateException();
  }

  public cydarex.jrun.Resource createResource(String pathname) throws IOException {
    throw new IllegalStateException();
  }

  public cydarex.jrun.ResourceContainer createResourceContainer(String pathname) throws IOException {
    throw new IllegalStateException();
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

  public String getRealPath(String path) {
    throw new IllegalStateException();
  }

  public cydarex.jrun.Resource getResource(int index) {
    throw new IllegalStateException();
  }

  public cydarex.jrun.Resource getResource(String resourceName) {
    throw new IllegalStateException();
  }

  public int getResourceCount() {
    throw new IllegalStateException();
  }

  public Enumeration getResourceNames() {
    throw new IllegalStateException();
  }

  public cydarex.jrun.Resource[] getResources() {
    throw new IllegalStateException();
  }

  public long getSize() {
    throw new IllegalStateException();
  }

  public static cydarex.jrun.ResourceContainer instance() {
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

  /**
   * Throws like the rest; this object cannot be pointed at a real container.
   */
  protected void setResourceContainer(cydarex.jrun.ResourceContainer container) {
    throw new IllegalStateException();
  }
}
