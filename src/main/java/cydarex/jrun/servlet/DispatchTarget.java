/*
 * Holds a dispatch target of up to three colon-separated parts, proxy:service:name, either parsed
 * from one string or built from its parts, and keeps the text form for toString.
 */
package cydarex.jrun.servlet;

public class DispatchTarget {

  private String name = null;
  private String service = null;
  private String proxy = null;
  private String original = "";

  public DispatchTarget() { }

  public DispatchTarget(String target) { setTarget(target); }

  /**
   * original is built as "service:name", the same form setTarget would parse back into these two
   * fields.
   */
  public DispatchTarget(String name, String service) {
    this.name = name;
    this.service = service;
    this.original = service + ":" + name;
  }

  public DispatchTarget(String name, String service, String proxy) {
    this.name = name;
    this.service = service;
    this.proxy = proxy;
    this.original = proxy + ":" + service + ":" + name;
  }

  public String getName() { return name; }

  public String getProxy() { return proxy; }

  public String getService() { return service; }

  /********** TEST DRIVER **********/
  public static void main(String[] args) {

      if (args.length <= 0) {
	      System.out.println("USAGE: DispatchTarget <string>");
      } else {
	      DispatchTarget dt = new DispatchTarget(args[0]);

      	  System.out.println("name " + dt.getName());
      	  System.out.println("service " + dt.getService());
      	  System.out.println("proxy " + dt.getProxy());
      }

  }

  /**
   * Splits from the right, so the name never contains a colon: "p:s:n" gives proxy p, service s,
   * name n; "n" gives only a name; "a:b:c:d" gives proxy "a:b", service c, name d.
   */
  public void setTarget(String str) {
    
    this.original = str;

    int colon_index = str.lastIndexOf(':');
    if (colon_index == -1) {
      this.name = str;
      this.service = null;
      this.proxy = null;
      return;  // there are no colons, we're done
    }
    this.name = str.substring(colon_index+1);
    int pos = colon_index;
    // When the only colon is at index 0, as in ":n", the search starts at -1, finds nothing, and
    // service becomes "".
    colon_index = str.lastIndexOf(':', pos - 1);
    if (colon_index == -1) {
      this.service = str.substring(0, pos);
      this.proxy = null;
      return; // there is 1 colon, we're done
    }
    this.service = str.substring(colon_index+1, pos);
    this.proxy = str.substring(0, colon_index);
  }

  public String toString() { return original; }


}
