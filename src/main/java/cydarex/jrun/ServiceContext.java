package cydarex.jrun;

import java.util.Enumeration;

/**
 * The ServiceContext interface allows a JRun Service 
 * to access its initialization parameters and, in an 
 * application server environment, access other 
 * services that have been registered.
 */
public interface ServiceContext {

	/**
	 * Retrieves the service object registered under the given
	 * name.
	 * @see #registerService
	 */
 	public Object findService(String name);
  
	/**
	 * Returns the value of a service initialization parameter.
	 */
 	public String getInitParameter(String name);
  
	/**
	 * Returns an enumeration of all service initialization parameter names.
	 */
 	public Enumeration getInitParameterNames();

	/**
	 * Returns the service's name.
	 */
 	public String getServiceName();
  
	/**
	 * Registers a service instance under a given name.
	 */
 	public void registerService(String name, Object service);

}
