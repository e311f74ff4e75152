package cydarex.jrun.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Helpers for configuration properties: <code>{key}</code> references,
 * dynamic variables such as <code>{date yyyy-MM-dd}</code> and
 * <code>{log.message}</code>, and key prefixes.
 *
 */
public class PropertiesUtil
{
  /** The suffix of the key that keeps a value's dynamic form. */
  public static final String DYNAMIC = "$jrun$dynamic";

  /**
   * Replaces each <code>{key}</code> reference in the values of
   * <var>props</var> with the value of that key. A value whose references
   * cannot all be resolved here (a date, or a variable known only when an
   * event is logged) keeps its unexpanded form under
   * <code>&lt;key&gt;$jrun$dynamic</code>, until a later expansion resolves it.
   */
  public static void expandVariables(Properties props)
  {
    Vector keys = new Vector();
    for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
      keys.addElement(e.nextElement());
    }
    for (int i = 0; i < keys.size(); i++) {
      String key = (String)keys.elementAt(i);
      if (key.endsWith(DYNAMIC)) continue;
      String value = props.getProperty(key);
      if (value == null || value.indexOf('{') == -1) continue;
      Vector seen = new Vector();
      seen.addElement(key);
      String expanded = expand(props, value, seen);
      if (isDynamic(expanded)) {
        props.put(key + DYNAMIC, expanded);
      } else {
        props.remove(key + DYNAMIC);
      }
      props.put(key, expanded);
    }
  }

  private static String expand(final Properties props, String value, final Vector seen)
  {
    return substitute(value, new Lookup() {
      public String find(String name) {
        String ref = seen.contains(name) ? null : props.getProperty(name);
        if (ref == null) return null;
        seen.addElement(name);
        ref = expand(props, ref, seen);
        seen.removeElement(name);
        return ref;
      }
    });
  }

  /** Gives the value of a reference, or null to leave it as it is. */
  private interface Lookup
  {
    String find(String name);
  }

  /**
   * Replaces each <code>{name}</code> in <var>text</var> with what the
   * lookup gives for it.
   */
  private static String substitute(String text, Lookup lookup)
  {
    StringBuffer sb = new StringBuffer();
    int pos = 0;
    while (true) {
      int start = text.indexOf('{', pos);
      int end = start == -1 ? -1 : text.indexOf('}', start);
      if (end == -1) {
        sb.append(text.substring(pos));
        return sb.toString();
      }
      sb.append(text.substring(pos, start));
      String value = lookup.find(text.substring(start + 1, end));
      sb.append(value == null ? text.substring(start, end + 1) : value);
      pos = end + 1;
    }
  }

  private static boolean isDynamic(String value)
  {
    int start = value.indexOf('{');
    return start != -1 && value.indexOf('}', start) != -1;
  }

  /**
   * Expands the dynamic form of <var>key</var> (or its plain value) with the
   * given time and variables; null when the key has no value.
   */
  public static String expandDynamicVariables(Properties props, String key, Date when, Properties vars)
  {
    String value = props.getProperty(key + DYNAMIC);
    if (value == null) value = props.getProperty(key);
    if (value == null) return null;
    return expandDynamicVariables(value, when, vars);
  }

  /**
   * Expands <code>{date <i>pattern</i>}</code> with <var>when</var> as
   * SimpleDateFormat formats it, and <code>{name}</code> with the variable of
   * that name; an unknown reference stays as it is.
   */
  public static String expandDynamicVariables(String pattern, final Date when, final Properties vars)
  {
    if (pattern == null) return null;
    return substitute(pattern, new Lookup() {
      public String find(String name) {
        if (name.startsWith("date "))
          return new SimpleDateFormat(name.substring(5)).format(when == null ? new Date() : when);
        return vars == null ? null : vars.getProperty(name);
      }
    });
  }

  /**
   * Returns the entries whose keys start with <var>parent</var> and a dot,
   * with that prefix taken off.
   */
  public static OrderedProperties getChildren(Properties props, String parent)
  {
    OrderedProperties children = new OrderedProperties();
    String prefix = parent + ".";
    for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
      String key = (String)e.nextElement();
      if (key.startsWith(prefix)) {
        children.put(key.substring(prefix.length()), props.getProperty(key));
      }
    }
    return children;
  }

  /**
   * Returns a copy of <var>props</var> in which the keys under
   * <var>parent</var> also stand without that prefix.
   */
  public static Properties trimParent(Properties props, String parent)
  {
    OrderedProperties result = new OrderedProperties();
    result.setProperties(props);
    result.setProperties(getChildren(props, parent));
    return result;
  }

  /**
   * True for "true", "yes", "on" and "1", in any case.
   */
  public static boolean isTrue(String value)
  {
    if (value == null) return false;
    value = value.trim();
    return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")
      || value.equalsIgnoreCase("on") || value.equals("1");
  }

  public static String toHex(int value)
  {
    return Integer.toHexString(value);
  }
}
