package cydarex.jrun.security;

import java.io.File;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This security manager provides granular JVM security and control.  All
 * default security lists are read from the init parameters at startup and are
 * cached for easy access.  If a value is not found for a restricted operation
 * at runtime for a particular servlet, the value in the default section is
 * used.  If the default section does not contain a value for a particular
 * attribute, the operation is permitted.
 */
public class AdvancedSecurityManager extends JRunSecurityManager
{
   /**
    * This collection holds various attributes that have lists for their value
    */
   Hashtable lists;

   /**
    * Convenience method to build lists from parameter values
    *
    * @param list Comma-delimited list to parse
    */
   private String[] buildList(String list)
   {
      // A null parameter gives an empty array, which every caller reads as "no list" and then
      // falls back to the default list.
      if (list == null)
         return new String[0];

      // StringTokenizer skips empty fields, so "a,,b" gives two entries, and "" or ",," gives
      // none. Spaces are kept, so "a, b" gives "a" and " b".
      StringTokenizer st = new StringTokenizer(list, ",");
      int count = st.countTokens();

      if (count == 0)
         return new String[0];

      String[] results = new String[count];

      for (int i = 0; i < count; i++) {
         // Entries are lowercased and use the platform separator. Callers fold the tested value
         // the same way, so matching ignores case and slash direction.
         results[i] = st.nextToken()
                        .replace('\\', File.separatorChar)
                        .toLowerCase();

         results[i] = results[i].replace('/', File.separatorChar);
      }

      return results;
   }

   /**
    * Resolves '.' and '..' segments of an absolute path name.
    *
    * @param path Absolute path using the platform separator
    */
   private String normalizePath(String path)
   {
      // Input must already be absolute and use the platform separator. Examples: "/a/./b/../c"
      // becomes "/a/c", and "c:\a\..\b" becomes "c:\b".
      char sep = File.separatorChar;
      int root = 0;
      int colon = path.indexOf(':');
      int firstSep = path.indexOf(sep);

      // A colon counts as a drive prefix only before the first separator, so in "/x:y" it is an
      // ordinary character.
      if ((colon >= 0) && ((firstSep < 0) || (colon < firstSep)))
         root = colon + 1;

      // Every leading separator stays in the untouched prefix, so "//srv/x" keeps "//".
      while ((root < path.length()) && (path.charAt(root) == sep))
         root++;

      Vector parts = new Vector();
      StringTokenizer st = new StringTokenizer(path.substring(root),
                                               String.valueOf(sep));

      while (st.hasMoreTokens()) {
         String part = st.nextToken();

         if (part.equals("."))
            continue;

         // A ".." with nothing left to remove is dropped, so "/../etc" becomes "/etc" and the
         // result never climbs above the root.
         if (part.equals("..")) {
            if (!parts.isEmpty())
               parts.removeElementAt(parts.size() - 1);
            continue;
         }

         parts.addElement(part);
      }

      // Repeated and trailing separators disappear, so "/a//b/" becomes "/a/b". Only a bare root
      // such as "/" ends in a separator.
      StringBuffer sb = new StringBuffer(path.substring(0, root));

      for (int i = 0; i < parts.size(); i++) {
         if (i > 0)
            sb.append(sep);
         sb.append((String) parts.elementAt(i));
      }

      return sb.toString();
   }

   /**
    * Indicates if a path name is the given directory or lies below it.
    *
    * @param path Normalized path name
    * @param dir Directory entry from a restricted list
    */
   private boolean isWithin(String path, String dir)
   {
      // An entry ending in a separator admits only paths below it. "/tmp/" matches "/tmp/x" but
      // not "/tmp", because a normalized path has no trailing separator.
      if (dir.endsWith(File.separator))
         return path.startsWith(dir);

      // The appended separator keeps "/tmp" from admitting "/tmpfoo", while "/tmp" itself still
      // matches.
      return path.equals(dir) || path.startsWith(dir + File.separator);
   }

   /**
    * Throws an exception if a servlet cannot accept socket connections from a
    * particular host and port.
    *
    * @param host Host attempting to connect
    * @param port Port on which connection is attempted
    */
   public void checkAccept(String host, int port)
   {
      String servlet = this.getCurrentServlet();

      // Code running outside any servlet is never restricted by this manager.
      if (servlet == null)
         return;

      String value = this.getInitParameter("security." + servlet +
                                       ".networkaccept");

      // The default is used only when the servlet parameter is absent. A present but blank servlet
      // value allows the operation even if the default denies it.
      if (value == null)
         value = this.getInitParameter("security.default.networkaccept");

      if ((value == null) || (value.trim().length() == 0))
         return;  // default allows access

      // Only "true", in any case, enables the operation. Any other text, such as "yes" or "1",
      // denies it.
      boolean allowed = parseBoolean(value, false);

      if (!allowed)
         throw new SecurityException("Cannot accept socket connections from " +
                                     "'" + host + "'.");

      // Host and port is enabled, now see if there is a restricted list

      String[] list;

      list = (String[]) lists.get("security." + servlet +
                                  ".networkaccept.hosts");

      // It may not have been made, check parameter value
      if (list == null) {
         // The list is cached on first use, even when empty, so later parameter changes are not
         // read again. Concurrent first calls may both build it; the results are equal.
         lists.put("security." + servlet + ".networkaccept.hosts",
            list = this.buildList(this.getInitParameter("security." + servlet +
                               ".networkaccept.hosts")));
      }

      // An empty servlet list falls through to the default list, so a servlet cannot lift a
      // default host restriction this way.
      if ((list == null) || (list.length == 0))
         list = (String[]) lists.get("security.default.networkaccept.hosts");

      if ((list == null) || (list.length == 0))
         return; // No host list, so any host and port is enabled

      allowed = false;

      // Host must be in simple HOST:PORT format
      value = (host + ":" + port).toLowerCase();

      for (int i = 0; i < list.length; i++) {
         if (value.equals(list[i])) {
            allowed = true;
            break;
         }
      }

      if (!allowed)
         throw new SecurityException("Cannot accept socket connections " +
                                     "from '" + host + "'.");
   }


   /**
    * Throws an exception if the current servlet may not modify a thread.
    *
    * @param t Thread object to access
    */
   public void checkAccess(Thread t)
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null)
         return;

      String value = this.getInitParameter("security." + servlet +
                                       ".threadaccess");

      if (value == null)
         value = this.getInitParameter("security.default.threadaccess");

      if ((value == null) || (value.trim().length() == 0))
         return;  // default allows access

      boolean allowed = parseBoolean(value, false);

      if (!allowed) {
         throw new SecurityException("Cannot modify thread.");
      }
   }

   /**
    * Throws an exception if the current servlet may not modify a thread group.
    *
    * @param g Thread group to access
    */
   public void checkAccess(ThreadGroup g)
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null)
         return;

      String value = this.getInitParameter("security." + servlet +
                                       ".threadgroupaccess");

      if (value == null)
         value = this.getInitParameter("security.default.threadgroupaccess");

      if ((value == null) || (value.trim().length() == 0))
         return;  // default allows access

      boolean allowed = parseBoolean(value, false);

      if (!allowed) {
         throw new SecurityException("Cannot modify thread group.");
      }
   }

   /**
    * Throws an exception if a servlet cannot connect to a particular host and
    * port.
    *
    * @param host Host to which a connection is attempted
    * @param port Port to which connection is attempted
    */
   public void checkConnect(String host, int port)
   {
      // Same rules as checkAccept: a yes/no switch first, then an optional exact "host:port" list.
      String servlet = this.getCurrentServlet();

      if (servlet == null)
         return;

      String value = this.getInitParameter("security." + servlet +
                                       ".networkconnect");

      if (value == null)
         value = this.getInitParameter("security.default.networkconnect");

      if ((value == null) || (value.trim().length() == 0))
         return;  // default allows access

      boolean allowed = parseBoolean(value, false);

      if (!allowed)
         throw new SecurityException("Cannot create socket connection to " +
                                     "'" + host + "'.");

      // Host and port is enabled, now see if there is a restricted list

      String[] list;

      list = (String[]) lists.get("security." + servlet +
                                  ".networkconnect.hosts");

      // It may not have been made, check parameter value
      if (list == null) {
         lists.put("security." + servlet + ".networkconnect.hosts",
            list = this.buildList(this.getInitParameter("security." + servlet +
                               ".networkconnect.hosts")));
      }

      if ((list == null) || (list.length == 0))
         list = (String[]) lists.get("security.default.networkconnect.hosts");

      if ((list == null) || (list.length == 0))
         return; // No host list, so any host and port is enabled

      allowed = false;

      // Host must be in simple HOST:PORT format
      value = (host + ":" + port).toLowerCase();

      // The platform calls checkConnect with port -1 for name lookups. That yields "host:-1",
      // which must be listed for the lookup to pass.
      for (int i = 0; i < list.length; i++) {
         if (value.equals(list[i])) {
            allowed = true;
            break;
         }
      }

      if (!allowed)
         throw new SecurityException("Cannot create socket connection " +
                                     "to '" + host + "'.");
   }

   /**
    * Throws an exception if a servlet cannot create a new classloader.
    */
   public void checkCreateClassLoader()
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null)
         return;

      String value = this.getInitParameter("security." + servlet +
                                       ".createclassloader");

      if (value == null)
         value = this.getInitParameter("security.default.createclassloader");

      if ((value == null) || (value.trim().length() == 0))
         return;  // default allows access

      boolean allowed = parseBoolean(value, false);

      if (!allowed) {
         throw new SecurityException("Cannot create new classloader.");
      }
   }

   /**
    * Throws an exception if a servlet cannot delete a file on the server.  Look
    * to see if deleting is restricted to one or more directories.  If so,
    * prevent a delete operation if the file is not in a permitted directory.
    *
    * @param fn Filename to delete
    */
   public void checkDelete(String fn)
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null) {
         return;
      }

      String [] list;
      // This is a list of allowed directories, consulted with no separate yes/no switch. An empty
      // servlet and default list means any file may be deleted.
      list = (String[]) lists.get("security." + servlet + ".deletefiles");

      // It may not have been made, check parameter value
      if (list == null) {
         lists.put("security." + servlet + ".deletefiles",
         list = this.buildList(this.getInitParameter("security." + servlet +
                                                     ".deletefiles")));
      }

      if ((list == null) || (list.length == 0))
         list = (String[]) lists.get("security.default.deletefiles");

      if ((list == null) || (list.length == 0))
         return; // Delete is enabled, but no filepaths are restricted

      java.io.File f = new java.io.File(fn);
      boolean allowed;

      // Relative names are made absolute against the working directory first, because
      // normalizePath expects an absolute path. Otherwise "a/../b" would become "b" and match no
      // absolute entry.
      fn = f.getAbsolutePath().
                replace('\\', java.io.File.separatorChar).
                replace('/', java.io.File.separatorChar);

      // List entries are only lowercased and given the platform separator, never normalized. They
      // must therefore be absolute and free of "." and ".." to ever match.
      fn = normalizePath(fn.toLowerCase());
      allowed = false;

      for (int i = 0; i < list.length; i++) {
         if (isWithin(fn, list[i])) {
            allowed = true;
            break;
         }
      }

      // The message shows the normalized, lowercased path rather than the name the caller passed.
      if (!allowed)
         throw new SecurityException("Cannot delete file '" + fn + "'.");
   }

   /**
    * Throws an exception if a servlet cannot create a new OS process.  If
    * this operation is enabled, then look to see if the particular command is
    * in the permitted list.
    *
    * @param cmd Command to execute
    */
   public void checkExec(String cmd)
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null)
         return;

      String value = this.getInitParameter("security." + servlet +
                                       ".execute");

      if (value == null)
         value = this.getInitParameter("security.default.execute");

      if ((value == null) || (value.trim().length() == 0))
         return;  // default allows access

      boolean allowed = parseBoolean(value, false);

      if (!allowed)
         throw new SecurityException("Cannot create new process " +
                                     "'" + cmd + "'.");

      String [] list;

      // The command list is consulted only after the execute switch has been found to be "true".
      list = (String[]) lists.get("security." + servlet + ".execute.cmd");

      // It may not have been made, check parameter value
      if (list == null) {
         lists.put("security." + servlet + ".execute.cmd",
                   list = this.buildList(this.getInitParameter("security." +
                                              servlet + ".execute.cmd")));
      }

      if ((list == null) || (list.length == 0))
         list = (String[]) lists.get("security.default.execute.cmd");

      if ((list == null) || (list.length == 0))
         return; // all commands are okay even though the process is enabled

      // The command is compared as given, with any arguments, and is not resolved against the
      // working directory or search path. "/bin/ls" and "ls" are different entries.
      cmd = cmd.replace('\\', java.io.File.separatorChar).
                replace('/', java.io.File.separatorChar);
      cmd = cmd.toLowerCase();

      allowed = false;

      for (int i = 0; i < list.length; i++) {
         if (cmd.equals(list[i])) {
            allowed = true;
            break;
         }
      }

      if (!allowed)
         throw new SecurityException("Cannot create new process " +
                                     "'" + cmd + "'.");
   }

   /**
    * Throws an exception if a servlet may not halt the Java Virtual Machine.
    *
    * @param status Exit status code
    */
   public void checkExit(int status)
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null)
         return;

      String value = this.getInitParameter("security." + servlet +
                                           ".exit");

      if (value == null)
         value = this.getInitParameter("security.default.exit");

      if ((value == null) || (value.trim().length() == 0))
         return; // default allows access

      boolean allowed = parseBoolean(value, false);

      if (!allowed)
         throw new SecurityException("Cannot halt Java Virtual Machine.");
   }

   /**
    * Throws an exception if a servlet may not load an external, dynamic library.
    *
    * @param lib Name of library to load
    */
   public void checkLink(String lib)
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null)
         return;

      String value = this.getInitParameter("security." + servlet +
                                       ".loadlibrary");

      if (value == null)
         value = this.getInitParameter("security.default.loadlibrary");

      if ((value == null) || (value.trim().length() == 0))
         return;  // default allows access

      boolean allowed = parseBoolean(value, false);

      if (!allowed)
         throw new SecurityException("Cannot load dynamic library " +
                                     "'" + lib + "'.");

      String[] list;

      // Library names must match an entry exactly after lowercasing and separator folding. There
      // is no prefix or directory match here.
      list = (String[]) lists.get("security." + servlet +
                                  ".loadlibrary.lib");

      // It may not have been made, check parameter value
      if (list == null) {
         lists.put("security." + servlet + ".loadlibrary.lib",
            list = this.buildList(this.getInitParameter("security." + servlet +
                               ".loadlibrary.lib")));
      }

      if ((list == null) || (list.length == 0))
         list = (String[]) lists.get("security.default.loadlibrary.lib");

      if ((list == null) || (list.length == 0))
         return; // All library names are valid

      lib = lib.
            replace('\\', File.separatorChar).
            replace('/', File.separatorChar);

      lib = lib.toLowerCase();

      allowed = false;

      for (int i = 0; i < list.length; i++) {
         if (lib.equals(list[i])) {
            allowed = true;
            break;
         }
      }

      if (!allowed)
         throw new SecurityException("Cannot load dynamic library '" +
                                     lib + "'.");
   }

   /**
    * Throws an exception if a servlet cannot listen for socket connections on a
    * particular port.
    *
    * @param port Port on which to listen for socket connections
    */
   public void checkListen(int port)
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null)
         return;

      String value = this.getInitParameter("security." + servlet +
                                       ".networklisten");

      if (value == null)
         value = this.getInitParameter("security.default.networklisten");

      if ((value == null) || (value.trim().length() == 0))
         return;  // default allows access

      boolean allowed = parseBoolean(value, false);

      if (!allowed)
         throw new SecurityException("Cannot accept socket connections " +
                                     "on port '" + port + "'.");

      // Listening is enabled, now see if there is a restricted list

      String[] list;

      list = (String[]) lists.get("security." + servlet +
                                  ".networklisten.ports");

      // It may not have been made, check parameter value
      if (list == null) {
         lists.put("security." + servlet + ".networklisten.ports",
            list = this.buildList(this.getInitParameter("security." + servlet +
                               ".networklisten.ports")));
      }

      if ((list == null) || (list.length == 0))
         list = (String[]) lists.get("security.default.networklisten.ports");

      if ((list == null) || (list.length == 0))
         return; // No port list, so any port is enabled

      allowed = false;

      // Ports are compared as decimal text, so an entry "080" never matches port 80. Port 0 needs
      // an entry "0".
      value = String.valueOf(port);

      for (int i = 0; i < list.length; i++) {
         if (value.equals(list[i])) {
            allowed = true;
            break;
         }
      }

      if (!allowed)
         throw new SecurityException("Cannot accept socket connections " +
                                     "on port '" + port + "'.");
   }

   /**
    * Throws an SecurityException if the current servlet cannot use the given IP
    * multicast address.
    *
    * @param addr Multicast address
    */
   public void checkMulticast(InetAddress addr)
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null)
         return;

      String value = this.getInitParameter("security." + servlet +
                                       ".networkmulticast");

      if (value == null)
         value = this.getInitParameter("security.default.networkmulticast");

      if ((value == null) || (value.trim().length() == 0))
         return;  // default allows access

      boolean allowed = parseBoolean(value, false);

      if (!allowed)
         throw new SecurityException("Cannot use IP multicasting.");
   }

   /**
    * Throws an exception if the current servlet cannot define classes in a
    * package, that is, if the package name starts with one of the denied
    * package prefixes.
    *
    * @param pkg Name of package to confirm
    */
   public void checkPackageDefinition(String pkg)
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null)
         return;

      String [] list;

      // This list has the opposite sense to the others: a match denies. An empty servlet and
      // default list allows every package.
      list = (String[]) lists.get("security." + servlet + ".denypackageaccess");

      // It may not have been made, check parameter value
      if (list == null) {
         lists.put("security." + servlet + ".denypackageaccess",
                   list = this.buildList(this.getInitParameter("security." +
                                 servlet + ".denypackageaccess")));
      }

      if ((list == null) || (list.length == 0))
         list = (String[]) lists.get("security.default.denypackageaccess");

      if ((list == null) || (list.length == 0))
         return; // all packages are okay

      boolean denied = false;

      for (int i = 0; i < list.length; i++) {
         // This is a plain prefix match, so "java" also catches "javax.x". Use "java." to limit
         // it. Entries are lowercased but pkg is not, so only lowercase package names can match.
         if (pkg.startsWith(list[i])) {
            denied = true;
            break;
         }
      }

      if (denied)
         throw new SecurityException("Cannot access the package '" + pkg + "'.");
   }

   /**
    * Throws an exception if a servlet cannot initiate a print job request.
    */
   public void checkPrintJobAccess()
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null)
         return;

      String value = this.getInitParameter("security." + servlet +
                                       ".print");

      if (value == null)
         value = this.getInitParameter("security.default.print");

      if ((value == null) || (value.trim().length() == 0))
         return;  // default allows access

      boolean allowed = parseBoolean(value, false);

      if (!allowed)
         throw new SecurityException("Cannot initiate a print job request.");
   }

   /**
    * Throws an exception if the current servlet cannot write system properties.
    */
   public void checkPropertiesAccess()
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null)
         return;

      String value = this.getInitParameter("security." + servlet +
                                       ".writesystemproperties");

      if (value == null)
         value = this.getInitParameter("security.default.writesystemproperties");

      if ((value == null) || (value.trim().length() == 0))
         return;  // default allows access

      boolean allowed = parseBoolean(value, false);

      if (!allowed)
         throw new SecurityException("Cannot write system properties.");
   }

   /**
    * Throws an exception if the current servlet cannot read a system property.
    *
    * @param key The name of the property to read
    */
   public void checkPropertyAccess(String key)
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null)
         return;

      String value = this.getInitParameter("security." + servlet +
                                       ".readsystemproperties");

      if (value == null)
         value = this.getInitParameter("security.default.readsystemproperties");

      if ((value == null) || (value.trim().length() == 0))
         return;  // default allows access

      boolean allowed = parseBoolean(value, false);

      if (!allowed) {
         throw new SecurityException("Cannot read system properties.");
      }
   }

   /**
    * Throws an exception if a servlet cannot read a file on the server.  When
    * first called, an array of all directories that are okay for read access
    * by that servlet is created and walked through to see if the file name
    * starts with one of them.
    *
    * @param fn Filename to read
    */
   public void checkRead(String fn)
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null) {
         return;
      }

      String [] list;
      list = (String[]) lists.get("security." + servlet + ".readfiles");

      // It may not have been made, check parameter value
      if (list == null) {
         lists.put("security." + servlet + ".readfiles",
                   list = this.buildList(this.getInitParameter("security." +
                              servlet + ".readfiles")));
      }

      if ((list == null) || (list.length == 0))
         list = (String[]) lists.get("security.default.readfiles");

      if ((list == null) || (list.length == 0))
         return; // all files are okay

      java.io.File f = new java.io.File(fn);
      boolean allowed;

      fn = f.getAbsolutePath().
                replace('\\', java.io.File.separatorChar).
                replace('/', java.io.File.separatorChar);

      fn = normalizePath(fn.toLowerCase());
      allowed = false;

      for (int i = 0; i < list.length; i++) {
         if (isWithin(fn, list[i])) {
            allowed = true;
            break;
         }
      }

      if (!allowed)
         throw new SecurityException("Cannot read file '" + fn + "'.");
   }

   /**
    * Throws an SecurityException if the current servlet cannot write to a file
    * on the server.  When first called, an array of all directories that are
    * okay for write access by that servlet is created and walked through to see
    * if the file name starts with one of them.
    *
    * @param fn File on which to check to see if it can be written
    */
   public void checkWrite(String fn)
   {
      String servlet = this.getCurrentServlet();

      if (servlet == null) {
         return;
      }

      String [] list;
      list = (String[]) lists.get("security." + servlet + ".writefiles");

      // It may not have been made, check parameter value
      if (list == null) {
         lists.put("security." + servlet + ".writefiles",
            list = this.buildList(this.getInitParameter("security." + servlet +
                               ".writefiles")));
      }

      if ((list == null) || (list.length == 0))
         list = (String[]) lists.get("security.default.writefiles");

      if ((list == null) || (list.length == 0))
         return; // all files are okay

      java.io.File f = new java.io.File(fn);
      boolean allowed;

      fn = f.getAbsolutePath().replace('\\', java.io.File.separatorChar).
                replace('/', java.io.File.separatorChar);

      fn = normalizePath(fn.toLowerCase());
      allowed = false;

      for (int i = 0; i < list.length; i++) {
         if (isWithin(fn, list[i])) {
            allowed = true;
            break;
         }
      }

      if (!allowed)
         throw new SecurityException("Cannot write file '" + fn + "'.");
   }

   /**
    * Reads in all of the default restricted lists.  Values are cached and
    * dissected at startup for easy access later.
    */
   public void init()
   {
      // init must run before any check, since every list lookup goes through this table. Only
      // default lists are built here; servlet lists are built lazily, and yes/no switches are
      // reread on every call.
      lists = new Hashtable();

      String value;

      value = "security.default.execute.cmd";
      lists.put(value, this.buildList(this.getInitParameter(value)));

      value = "security.default.loadlibrary.lib";
      lists.put(value, this.buildList(this.getInitParameter(value)));

      value = "security.default.readfiles";
      lists.put(value, this.buildList(this.getInitParameter(value)));

      value = "security.default.writefiles";
      lists.put(value, this.buildList(this.getInitParameter(value)));

      value = "security.default.deletefiles";
      lists.put(value, this.buildList(this.getInitParameter(value)));

      value = "security.default.networkconnect.hosts";
      lists.put(value, this.buildList(this.getInitParameter(value)));

      value = "security.default.networkaccept.hosts";
      lists.put(value, this.buildList(this.getInitParameter(value)));

      value = "security.default.networklisten.ports";
      lists.put(value, this.buildList(this.getInitParameter(value)));

      value = "security.default.denypackageaccess";
      lists.put(value, this.buildList(this.getInitParameter(value)));
   }

   /**
    * Indicates if the given value is the string 'true'.
    *
    * @param str String value to test
    * @param def Default value to return if failure occurs while testing value
    */
   public boolean parseBoolean(String str, boolean def)
   {
      Boolean boolObj;

      try {
         // Boolean.valueOf returns true only for "true", ignoring case. str must not be null, and
         // every caller has already screened out null.
         boolObj = Boolean.valueOf(str.trim());
      } catch (NumberFormatException e) {
         boolObj = new Boolean(def);
      }

      return boolObj.booleanValue();
   }
}
