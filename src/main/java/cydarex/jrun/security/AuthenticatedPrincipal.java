package cydarex.jrun.security;

import java.io.Serializable;
import java.security.Principal;

/*
 * This class represents a person who needs access to resources that require
 * authentication. It implements the java.security.Principal interface.
 *
 */
public class AuthenticatedPrincipal implements Principal, Serializable
{
   /**
    * Name of the principal.
    */
   String name;

   /**
    * Constructor to setup the username of the principal.
    *
    * @param name Name of principal
    */
   public AuthenticatedPrincipal(String name)
   {
      this.name = name;
   }

   /**
    * @inheritDoc
    */
   public boolean equals(Object another)
   {
      // Equality depends only on the name, so a subclass instance with the same name is equal. A
      // principal whose name is null equals nothing.
      if (another instanceof AuthenticatedPrincipal) {
         String name = ((AuthenticatedPrincipal) another).getName();

         if (name != null)
            return name.equals(this.getName());
      }

      return false;
   }

   /**
    * @inheritDoc
    */
   public String getName()
   {
      return this.name;
   }

   /**
    * @inheritDoc
    */
   public int hashCode()
   {
      // Equal names give equal hash codes. A null name hashes to 0.
      return (this.name == null) ? 0 : this.name.hashCode();
   }

   /**
    * @inheritDoc
    */
   public String toString()
   {
      return this.name;
   }
}
