package cydarex.jrun.security;

import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.PropertiesUtil;

import java.security.Principal;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks credentials against an in-memory user table filled by init from the settings. Roles map a role name to a
 * comma-separated list of user names.
 */
public class CustomAuthentication
	implements AuthenticationInterface
{

	Hashtable users;
	Hashtable roles;

	/** [Part of the AuthenticationInterface]
	  * Authenticate the user credentials according to security constraints
	  * Returns a Principal object if authenticated with these credentials, null otherwise
      * @param request The current request object
      * @param realmname The name of the servlet realm; used as the user name for FORM authentication
      * @param authtype The type of authentication (BASIC, DIGEST, FORM, etc...)
      * @param credentials The username and password information for this request; 
      * 	can be null if authentication type is FORM 
	*/ 
	public Principal authenticate(HttpServletRequest request, 
  		String realmname, 
  		String authtype, 
  		String credentials)
	{
		AuthenticatedPrincipal principal 	= null;
		String username = realmname;
		String password = null;

		// Only BASIC and FORM supply a password. Any other authtype leaves password null, so the
		// method returns null.
		if ( authtype.equalsIgnoreCase("BASIC") )
		{
			// verify credentials
			if ( credentials == null || !credentials.toUpperCase().startsWith("BASIC") )
				return null;
			
			// decode credentials
			String base64Credentials = credentials.substring(6);
			// The first six characters are the "Basic " prefix including its space. The rest
			// decodes to "user:password".
			String cleartextCredentials = PropertyFileAuthentication.decodeBase64(base64Credentials);
			
			// extract username and password
			int pos = cleartextCredentials.indexOf(":");
			// pos > 0 requires a non-empty user name, so no colon or a leading colon fails
			// authentication. Only the first colon splits: "a:b:c" gives user "a" and password
			// "b:c".
			if ( pos > 0 )
			{
				username = cleartextCredentials.substring(0, pos);
				password = cleartextCredentials.substring(pos + 1);
			}
		}
		else if ( authtype.equalsIgnoreCase("FORM") )
		{
			// For FORM the realm name already stands as the user name and credentials carry only
			// the password.
			password = credentials;
		}
		
		
		// get reference user password
		if ( password != null )
		{
			String storedPassword = (String)users.get(username);
			// Exact, case-sensitive match. An unknown user yields null.
			if ( storedPassword != null && storedPassword.equals(password) )
				principal = new AuthenticatedPrincipal(username);
		}

		return principal;
		

	}

	/** [Part of the AuthenticationInterface]
	  * Authenticate the user credentials according to security constraints
	  * Returns a Principal object if authenticated with these credentials, null otherwise
	  * @param request The current request object
	  * @param realmname The name of the servlet realm; used as the user name for FORM authentication
	  * @param authtype The type of authentication (BASIC, DIGEST, FORM, etc...)
	  * @param credentials The username and password information for this request; 
      * can be null if authentication type is FORM 
	  */ 
	public Principal authenticate(HttpServletRequest request, 
		String realmname, 
		String authtype, 
		byte[] credentials)
	{
		// The bytes are decoded with the platform default charset.
		return authenticate(request, realmname, authtype, new String(credentials));
	}
	
	public void destroy()
	{ }
	 

	/**
	 * Initialization Routine.
	 * @param security_properties - Properties that define the security configuration
	 */ 
	public void init(OrderedProperties security_properties)
		throws Exception
	{
		// Both tables stay null until init runs, and authenticate and isPrincipalInRole both read
		// them. Users come from the settings "users.<name>=<password>", roles from
		// "roles.<role>=<user list>".
		users = PropertiesUtil.getChildren(security_properties, "users");
		roles = PropertiesUtil.getChildren(security_properties, "roles");
	}

	
	/** [Part of the AuthenticationInterface]
	 * Returns true if the authenticated user principal belongs to the named
	 * role-name. <BR>
	 * @param principal A java.security.Principal
	 * @param role The role to compare to
	 * @return true if the principal's name appears in the role's user list, false otherwise
	 */ 
	public boolean isPrincipalInRole(Principal principal, String role)
	{
		boolean isPrincipalInRole = false;

		String userList = (String)roles.get(role);
		
		if ( userList != null )
		{
			String name = principal.getName();
			StringTokenizer st = new StringTokenizer(userList, ",");
			while ( st.hasMoreTokens() )
			{
				// Tokens are trimmed, so "mickey, donald" matches "donald". The comparison is
				// case-sensitive.
				if ( st.nextToken().trim().equals(name) )
				{
					isPrincipalInRole = true;
					break;
				}
			}
		}

		return isPrincipalInRole;
	}

}
