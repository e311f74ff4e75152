package cydarex.jrun;

/**
 * The methods which can be called on a service. A service uses
 * its init method to initialize itself and signal when it is
 * ready for business. In addition, a service is shut down in a
 * single destroy method.
 *
 */
public interface Service
{
  /**
   * Called when the service is being destroyed.
   * This method should be overridden by all services.
   */
  public void destroy();

  /**
   * Init a generic service for future use
   *
   * @param sc service context for the process
   * @exception Exception an exceptional error in init, takes server offline
   */
  public void init(ServiceContext sc) throws Exception;
}
