package cydarex.jrun.security;

import java.io.IOException;

/**
 * Interface for the JRun authentication manager.  This allows messages to be
 * sent to the authentication manager that handles JRun default authentication.
 */
public interface AuthenticationManager
{
   /**
    * Add a new user record.
    *
    * @param username The name of the new user to add.
    * @param password Password of the new user to add.
    *
    * @return Indicates if the user addition was successful
    *
    * @throws IOException Failure to update the user credentials
    */
   public boolean addUser(String username,
                          String password) throws IOException;

   /**
    * Given a username and the user's old password this method will change the
    * user's password to the new password.
    *
    * @param username The name of the user whose password is changed.
    * @param oldPass Current password of the user
    * @param newPass New password for the user
    *
    * @return Indicates if the change was successful
    *
    * @throws IOException Failure to update the user credentials
    */
   public boolean changePassword(String username,
                                 String oldPass,
                                 String newPass) throws IOException;

   /**
    * Find out if a given username is a valid user.
    *
    * @param username The name of the user to be tested.
    * @return true if the username is a real user, false otherwise
    */
   public boolean isUser(String username);
}
