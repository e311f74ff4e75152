package cydarex.jrun;

import java.io.IOException;
import java.util.Enumeration;

/**
 * The ResourceContainer interface represents a directory of Resources,
 * used to store collections and locate groups of files by name.
 *
 */
public interface ResourceContainer extends Resource
{
  /**
   * Determines whether a resource name exists in the container.
   *
   * @param name Name to look for
   * @return true if the name corresponds to a resource in the container
   */
  public boolean containsResource(String name);

  /**
   * Creates a Resource using the given name in the container.
   *
   * @param name Name of the resource to create
   * @return the new Resource instance
   * @exception IOException if the resource cannot be created
   */
  public Resource createResource(String name) throws IOException;

  /**
   * Creates a ResourceContainer using the given name in the container.
   *
   * @param name Name of the ResourceContainer to create
   * @return the new ResourceContainer instance
   * @exception IOException if the ResourceContainer cannot be created
   */
  public ResourceContainer createResourceContainer(String name)
    throws IOException;

  /**
   * Gets the real path of a resource if in this container.
   *
   * @param name name of the resource
   * @return real path of the resource (null if not in this container)
   */
  public String getRealPath(String name);

  /**
   * Gets a specific resource by its index.
   * The index must be between 0 and getResourceCount() - 1.
   *
   * @param index index of the resource
   * @return Resource item in the container
   */
  public Resource getResource(int index);

  /**
   * Finds the named Resource item in the container.
   *
   * @param name name of the resource
   * @return Resource instance for the entry
   */
  public Resource getResource(String name);

  /**
   * Returns the number of resources in the container.
   *
   * @return number of resource entries in the container
   */
  public int getResourceCount();

  /**
   * Returns a list of the resource names in the container.
   *
   * @return list of resource names
   */
  public Enumeration getResourceNames();

  /**
   * Returns the resources in this container.
   *
   * @return array of Resource entries in the container
   */
  public Resource[] getResources();
}
