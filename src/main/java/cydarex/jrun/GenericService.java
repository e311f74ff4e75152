package cydarex.jrun;

import java.util.Enumeration;

/**
 * A basic implementation of the Service and ServiceContext interfaces.
 *
 */
public class GenericService implements Service, ServiceContext {
  /**
   * Set only by init. Every delegating method below throws NullPointerException until then.
   */
  private ServiceContext sc;

  /**
   * Basic Service implementation.
   */
  public GenericService() {
  }

  /**
   * Called when the service is destroyed.
   */
  public void destroy() {
  }

  /**
   * Finds the service with the given name.
   *
   * @param name service name
   * @return service object
   */
  public Object findService(String name) {
    return sc.findService(name);
  }

  /**
   * Retrieve the init parameter with the given name.
   *
   * @param name parameter name
   * @return property value
   */
  public String getInitParameter(String name) {
    return sc.getInitParameter(name);
  }

  /**
   * Return the names of the init parameters exported by this service.
   *
   * @return property names
   */
  public Enumeration getInitParameterNames() {
    return sc.getInitParameterNames();
  }

  /**
   * Gets the service context associated with this service.
   *
   * @return service context
   */
  protected ServiceContext getServiceContext() {
    return sc;
  }

  /**
   * Gets the name of the service.
   *
   * @return service name
   */
  public String getServiceName() {
    return sc.getServiceName();
  }

  /**
   * Called when the service is initially created.
   * ServiceContext allows the service to query the other services
   * running in the service manager.
   *
   * @param sc service context for the service manager
   */
  public void init(ServiceContext sc) throws Exception {
    // Subclasses that override init must call this, or every later call will fail.
    this.sc = sc;
  }

  /**
   * Convenience method to register an object under the service's name.
   *
   * @param object object to register with the service name
   */
  protected void registerService(Object object) {
    // The service's own name is used as the registration key.
    sc.registerService(getServiceName(), object);
  }

  /**
   * Registers a new service with the service manager.
   *
   * @param name service name
   * @param object service object
   */
  public void registerService(String name, Object object) {
    sc.registerService(name, object);
  }

  /**
   * Gets the name of the service.
   *
   * @return service name
   */
  public String toString() {
    // Returns whatever the context reports, which may be null.
    return getServiceName();
  }
}
