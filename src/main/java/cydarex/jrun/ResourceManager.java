package cydarex.jrun;

import java.io.IOException;

/**
 * The ResourceManager interface provides access to all resource made available to the services.
 *
 */
public interface ResourceManager
{
  /**
   * Creates a new resource.
   *
   * @param name path of the new resource
   * @return the new resource
   * @exception IOException if the resource can't be created or is not writable
   */
  public Resource createResource(String name) throws IOException;
    
  /**
   * Finds the real path of a Resource in the resource manager.
   *
   * @param name name of the resource
   * @return real path of the resource
   */
  public String getRealPath(String name);
    
  /**
   * Returns a Resource wrapping the given path.
   *
   * @param name path of the resource
   * @return a Resource instance of the resource, or null if not found
   */
  public Resource getResource(String name);
    
  /**
   * Returns the top-level resource container.
   *
   * @return ResourceContainer for the top-level
   */
  public ResourceContainer getRootResourceContainer();
}
