/*
 * Forwards every Resource call to a wrapped resource; a null target is replaced by
 * NilResource.INSTANCE, so an unset proxy throws IllegalStateException on use rather than
 * NullPointerException.
 */
package cydarex.jrun.resource;

import java.io.IOException;

public class ResourceProxy implements cydarex.jrun.Resource {
  private cydarex.jrun.Resource _resource;

  /**
   * Starts empty; each call throws until setResource gives a real target.
   */
  public ResourceProxy() {
    setResource(null);
  }

  public ResourceProxy(cydarex.jrun.Resource resource) {
    setResource(resource);
  }

  public void delete() throws IOException {
    _resource.delete();
  }

  public boolean exists() {
    return _resource.exists();
  }

  public java.io.InputStream getInputStream() throws IOException {
    return _resource.getInputStream();
  }

  public long getLastModified() {
    return _resource.getLastModified();
  }

  public String getName() {
    return _resource.getName();
  }

  public java.io.OutputStream getOutputStream() throws IOException {
    return _resource.getOutputStream();
  }

  public String getRealPath() {
    return _resource.getRealPath();
  }

  public long getSize() {
    return _resource.getSize();
  }

  public boolean isReadable() {
    return _resource.isReadable();
  }

  public boolean isWritable() {
    return _resource.isWritable();
  }

  public void renameTo(String name) throws IOException {
    _resource.renameTo(name);
  }

  /**
   * Protected so subclasses can re-point the proxy; the substitution keeps _resource non-null for
   * all delegating methods.
   */
  protected void setResource(cydarex.jrun.Resource resource) {
    if (resource == null) {
      resource = NilResource.INSTANCE;
    }
    _resource = resource;
  }
}
