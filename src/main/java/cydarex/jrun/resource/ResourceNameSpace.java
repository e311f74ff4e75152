/*
 * Adapts a ResourceContainer to the NameSpace interface: read-side name calls map onto resource
 * calls, while binding, rebinding and unbinding are refused with an IllegalStateException carrying
 * a localized message. Subclasses supply all container behaviour through the abstract methods.
 */
package cydarex.jrun.resource;

import cydarex.jrun.util.RB;

import java.io.IOException;
import java.util.Enumeration;

public abstract class ResourceNameSpace implements cydarex.jrun.ResourceContainer, cydarex.jrun.NameSpace {
  /**
   * The namespace is read-only; names come only from the underlying resources.
   */
  public void bindName(String name, Object value) {
    throw new IllegalStateException(RB.getString(this, "Resource.Unsupported"));
  }

  public boolean containsName(String name) {
    return containsResource(name);
  }

  public abstract boolean containsResource(String pathname);

  public abstract cydarex.jrun.Resource createResource(String pathname) throws IOException;

  public abstract cydarex.jrun.ResourceContainer createResourceContainer(String pathname) throws IOException;

  public abstract void delete() throws IOException;

  public abstract boolean exists();

  public abstract java.io.InputStream getInputStream() throws IOException;

  public abstract long getLastModified();

  public abstract String getName();

  /**
   * Takes the name from the resource at that position, so it follows whatever ordering
   * getResource(int) uses.
   */
  public String getName(int index) {
    return getResource(index).getName();
  }

  public int getNameCount() {
    return getResourceCount();
  }

  public Enumeration getNames() {
    return getResourceNames();
  }

  public abstract java.io.OutputStream getOutputStream() throws IOException;

  public abstract String getRealPath();

  public abstract String getRealPath(String path);

  public abstract cydarex.jrun.Resource getResource(int index);

  public abstract cydarex.jrun.Resource getResource(String resourceName);

  public abstract int getResourceCount();

  public abstract Enumeration getResourceNames();

  public abstract cydarex.jrun.Resource[] getResources();

  public abstract long getSize();

  public abstract boolean isReadable();

  public abstract boolean isWritable();

  public void rebindName(String name, Object value) {
    throw new IllegalStateException(RB.getString(this, "Resource.Unsupported"));
  }

  public abstract void renameTo(String name) throws IOException;

  /**
   * Returns the resource object itself, or whatever getResource gives for an unknown name.
   */
  public Object resolveName(String name) {
    return getResource(name);
  }

  /**
   * Prints the container's own name, which ResourceContainerProxy forwards from its wrapped
   * container.
   */
  public String toString() {
    return getName();
  }

  public void unbindName(String name) {
    throw new IllegalStateException(RB.getString(this, "Resource.Unsupported"));
  }
}
