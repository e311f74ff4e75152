package cydarex.jrun.util;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A Properties object that remembers the order in which its keys were put,
 * so that enumerating and storing it keeps the order of the file it came from.
 *
 */
public class OrderedProperties
  extends Properties
{
  private Vector order = new Vector();

  public synchronized Object put(Object key, Object value)
  {
    Object old = super.put(key, value);
    if (old == null) order.addElement(key);
    return old;
  }

  public synchronized Object remove(Object key)
  {
    Object old = super.remove(key);
    if (old != null) order.removeElement(key);
    return old;
  }

  public synchronized void clear()
  {
    super.clear();
    order.removeAllElements();
  }

  public synchronized Enumeration keys()
  {
    return ((Vector)order.clone()).elements();
  }

  public Enumeration propertyNames()
  {
    return keys();
  }

  /**
   * Sets the given key, like setProperty.
   */
  public void putProperty(String key, String value)
  {
    put(key, value);
  }

  /**
   * Copies every entry of <var>props</var> into this object, replacing
   * the values of keys already here.
   */
  public synchronized void setProperties(Properties props)
  {
    for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
      String key = (String)e.nextElement();
      put(key, props.getProperty(key));
    }
  }

  /**
   * Returns the entries whose keys match <var>wildcard</var>, in order.
   * A '*' in the wildcard matches any run of characters.
   */
  public synchronized OrderedProperties getProperties(String wildcard)
  {
    OrderedProperties result = new OrderedProperties();
    for (Enumeration e = keys(); e.hasMoreElements(); ) {
      Object key = e.nextElement();
      if (key instanceof String && StringUtils.matchString(wildcard, (String)key)) {
        result.put(key, get(key));
      }
    }
    return result;
  }

  /**
   * Writes the entries as <code>key=value</code> lines, in order.
   */
  public synchronized void store(PrintWriter out)
  {
    for (Enumeration e = keys(); e.hasMoreElements(); ) {
      Object key = e.nextElement();
      out.println(escape(String.valueOf(key), true) + "=" + escape(String.valueOf(get(key)), false));
    }
    out.flush();
  }

  private static String escape(String s, boolean isKey)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\') sb.append("\\\\");
      else if (c == '\n') sb.append("\\n");
      else if (c == '\r') sb.append("\\r");
      else if (c == '\t') sb.append("\\t");
      else if ((isKey && (c == '=' || c == ':' || c == ' ')) || c == '#' && i == 0) sb.append('\\').append(c);
      else sb.append(c);
    }
    return sb.toString();
  }
}
