/*
 * Forwards every ResourceContainer call unchanged to a wrapped container, and inherits the
 * NameSpace view from ResourceNameSpace so the same target can be used through name-based lookups.
 * A null container is replaced with NilResourceContainer.INSTANCE, making calls on an empty proxy
 * throw IllegalStateException; subclasses can swap the target later through the protected setter.
 */
package cydarex.jrun.resource;

import java.io.IOException;
import java.util.Enumeration;

public class ResourceContainerProxy extends ResourceNameSpace {
  /**
   * Never null after construction, because every assignment goes through setResourceContainer.
   */
  private cydarex.jrun.ResourceContainer _container;

  /**
   * Starts empty: until a subclass sets a target, every forwarded call throws
   * IllegalStateException.
   */
  public ResourceContainerProxy() {
    setResourceContainer(null);
  }

  public ResourceContainerProxy(cydarex.jrun.ResourceContainer container) {
    setResourceContainer(container);
  }

  public boolean containsResource(String pathname) {
    return _container.containsResource(pathname);
  }

  public cydarex.jrun.Resource createResource(String pathname) throws IOException {
    return _container.createResource(pathname);
  }

  public cydarex.jrun.ResourceContainer createResourceContainer(String pathname) throws IOException {
    return _container.createResourceContainer(pathname);
  }

  public void delete() throws IOException {
    _container.delete();
  }

  public boolean exists() {
    return _container.exists();
  }

  public java.io.InputStream getInputStream() throws IOException {
    return _container.getInputStream();
  }

  public long getLastModified() {
    return _container.getLastModified();
  }

  public String getName() {
    return _container.getName();
  }

  public java.io.OutputStream getOutputStream() throws IOException {
    return _container.getOutputStream();
  }

  public String getRealPath() {
    return _container.getRealPath();
  }

  public String getRealPath(String path) {
    return _container.getRealPath(path);
  }

  public cydarex.jrun.Resource getResource(int index) {
    return _container.getResource(index);
  }

  public cydarex.jrun.Resource getResource(String resourceName) {
    return _container.getResource(resourceName);
  }

  public int getResourceCount() {
    return _container.getResourceCount();
  }

  public Enumeration getResourceNames() {
    return _container.getResourceNames();
  }

  public cydarex.jrun.Resource[] getResources() {
    return _container.getResources();
  }

  public long getSize() {
    return _container.getSize();
  }

  public boolean isReadable() {
    return _container.isReadable();
  }

  public boolean isWritable() {
    return _container.isWritable();
  }

  public void renameTo(String name) throws IOException {
    _container.renameTo(name);
  }

  /**
   * This null substitution is what lets each delegating method use _container without a null
   * check.
   */
  protected void setResourceContainer(cydarex.jrun.ResourceContainer container) {
    if (container == null) {
      container = NilResourceContainer.INSTANCE;
    }
    _container = container;
  }
}
