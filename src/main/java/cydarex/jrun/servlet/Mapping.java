package cydarex.jrun.servlet;

/**
   This is a class to handle path mappings in the Context. These mappings
   can either be host-specific or not specific to a host.  
*/
public class Mapping
{
  /**
   * Stored lowercased. Null means the mapping applies to any host.
   */
  String host;
  String prefix;
  String ext;
  /**
   * The prefix length, or about Integer.MAX_VALUE for extension mappings. No URI is that long, so
   * findMatchingPrefix never matches those.
   */
  int mapLen;
  String target;
  private String asProperty;  // cached string with key=value format

  /**
     Combines a mapping with a mapping of its target application.
     @param normal The outer mapping supplying host, prefix start and target.
     @param suffix The inner mapping supplying the rest of the prefix and the extension.
     */
  Mapping(Mapping normal, Mapping suffix) {
    host = normal.host;
    // Example: outer "/app" plus inner "/docs" gives "/docs" under "/app", that is "/app/docs",
    // with the outer target.
    prefix = normal.prefix + suffix.prefix;
    ext = suffix.ext;
    target = normal.target;
  
    if (ext.length() > 0)
      if (prefix.length() > 0)
        asProperty = prefix + "/*" + ext;
      else
        asProperty = "*" + ext;
    else
      asProperty = prefix;

    asProperty += '=' + target;
    mapLen = (ext.length() > 0 ? Integer.MAX_VALUE : prefix.length());  
  }

  Mapping(String key, String myApp) {
      
    asProperty = key + '=' + myApp;
  
    // parse host
    if (key.startsWith("//")) {
      // "//Host.com/app/" gives host "host.com" and leaves "/app/". "//host" alone leaves an empty
      // prefix, which matches every URI.
      int end = key.indexOf('/', 2);
      if (end == -1) end = key.length();
      host = key.substring(2, end).toLowerCase();  // hosts are case-insensitive
      key = key.substring(end);
    }
    else {
      host = null;
    }

    // parse extension for * mapping
    int einx = key.indexOf('*');
    if (einx != -1) {
      ext = key.substring(einx + 1).toLowerCase();
      prefix = key.substring(0, einx);
      mapLen = Integer.MAX_VALUE;  // end of list
    }
    else {
      ext = "";
      prefix = key;
      mapLen = prefix.length();
    }

    // chop ending "/" 
    if (prefix.endsWith("/")) {
      prefix = prefix.substring(0, prefix.length() - 1);
      // The length is kept in step with the chopped prefix. On a wildcard it stays just under
      // MAX_VALUE, which is still past any URI.
      mapLen--;
    }

    target = myApp;
  }
    
  /**
     Runs through the list of path mappings and returns the
     target of the first one that matches; the list is expected
     to be sorted longest first.
     @param uri This is the requested path, the full URI without the host.
  */
  static String findMatchingPrefix(Mapping[] map, String uri) {
    
    int urilen = uri.length();

    for (int i = 0; i < map.length; i++) {
      if (map[i].mapLen > urilen || map[i].prefix == null)
        continue;
      if (uri.startsWith(map[i].prefix)) {
        // The prefix must end at a path boundary. "/xyz" matches "/xyz" and "/xyz/a" but not
        // "/xyzzy".
        if (map[i].mapLen < urilen) {  // sanity: /xyz != /xyzzy
          char nextchar = uri.charAt(map[i].mapLen);
          if (nextchar != '/' && nextchar != '#') continue;
        }
        return map[i].target;
      }
    }
    
    // Returned when no mapping matches, including for an empty array.
    return null;
  }

  // compare this mapping with another by host, prefix and extension length
  boolean longerThan(Mapping val) {
    // mapping with a host has higher priority than one without
    if (this.host != null && val.host == null) return true;
    // Order: host-specific mappings first, then longer prefix, then longer extension.
    if (this.host == null && val.host != null) return false;

    if (prefix.length() != val.prefix.length())
      return prefix.length() > val.prefix.length();
    return ext.length() > val.ext.length();
  }

  /*
   * Insertion sort, longest mapping first.
   */
  public static void sort(Mapping[] array)
  {
    int start = 1;
    int j;
    
    for( int i = start; i < array.length; i++ ) {
      Mapping temp = array[i];
      // A strict comparison keeps equal mappings in their original order.
      for( j = i; j > 0 && temp.longerThan(array[j-1]);  j-= 1 ) {
        array[j] = array[j-1];
      }
      array[j] = temp;
    }
  }

  @Override
  public String toString() {
    return asProperty;
  }

}
