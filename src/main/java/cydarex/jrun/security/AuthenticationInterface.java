package cydarex.jrun.security;

import cydarex.jrun.util.OrderedProperties;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * All authentication plugins must implement this interface because the passed-
 * in parameters are assumed to exist and with no error checking.
 */
public interface AuthenticationInterface
{
   /**
    * The plugin-specific implementation of user authentication based on plain
    * text credentials.  No error checking is done to see if the username and
    * password exist or have a value.
    *
    * @param req Request object submitting authentication parameters to servlets
    * @param pt The realm value
    * @param username The user's name.  Cannot be null or zero-length string
    * @param password The user's password.  Cannot be null or zero-length string
    *
    * @return Valid Principal object or null if authentication fails
    */
   public Principal authenticate(HttpServletRequest req,
                                 String pt,
                                 String username,
                                 String password);

   /**
    * The plugin-specific implementation of user authentication based on password
    * digest credentials. No error checking is done to see if the username and
    * digest exist or have a value.
    *
    * @param req Request object submitting authentication parameters to servlets
    * @param pt The realm value
    * @param username The user's name.  Cannot be null or zero-length string
    * @param digest The user's password digest.  Cannot be null
    *
    * @return Valid Principal object or null if authentication fails
    */
   public Principal authenticate(HttpServletRequest req,
                                 String pt,
                                 String username,
                                 byte[] digest);

   /**
    * Deallocates any reserved memory or resources.  This is called when the
    * authentication plugin is discarded.
    */
   public void destroy();

   /**
    * Gives the plugin access to the configuration element that declared the
    * plugin.  This way, the plugin can access specific parameters needed for
    * operation.
    *
    * @param ajp An ordered property object containing all XML attributes
    *
    * @throws Exception Any error during initialization
    */
   public void init(OrderedProperties ajp) throws Exception;

   /**
    * Indicates if the user is in a particular role
    *
    * @param thePrincipal A valid principal from authenticate method
    * @param theRole Role for which to check
    */
   public boolean isPrincipalInRole(Principal thePrincipal, String theRole);
}
