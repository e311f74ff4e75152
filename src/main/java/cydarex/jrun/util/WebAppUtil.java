/*
 * Parses a deployment descriptor into a DOM tree and walks the root's child elements, writing each
 * into a flat Properties object under keys built from the element's tag and its naming child. Most
 * elements go through flatten, which recurses into children and joins repeated ones with commas
 * via add. The read side (getServletMappings, getContextParams, getServletProperties,
 * getServletNames) reads those same keys back through PropertiesUtil.getChildren, so the key
 * shapes written here must match the prefixes used there.
 */
package cydarex.jrun.util;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Reads a web application's deployment descriptor (WEB-INF/web.xml) into
 * flat properties under <code>web-app.</code>: <code>servlet.&lt;name&gt;.servlet-class</code>,
 * <code>servlet-mapping.&lt;url-pattern&gt;</code>, <code>error-page.error-code.&lt;code&gt;</code>,
 * <code>mime-mapping.&lt;ext&gt;</code>, <code>security-constraint.&lt;id&gt;.url-pattern-list</code>
 * and so on. Repeated elements become a comma separated <code>-list</code> key.
 *
 */
public class WebAppUtil
{
  private static final String PREFIX = "web-app.";
  /** Elements that always make a list. */
  private static final String LISTS = ",url-pattern,http-method,role-name,";

  /**
   * Puts the descriptor's entries into <var>props</var>. Returns the parse
   * warnings (index 0) and errors (index 1).
   */
  public static Vector[] deploymentDescriptorToProperties(InputStream is, Properties props)
    throws Exception
  {
    final Vector[] problems = new Vector[] { new Vector(), new Vector() };
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Turns off the nonvalidating parser's loading of the external DTD, so a DOCTYPE pointing at
    // an unreachable DTD does not stop the parse.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    builder.setErrorHandler(new ErrorHandler() {
      public void warning(SAXParseException e) { problems[0].addElement(e); }
      public void error(SAXParseException e) { problems[1].addElement(e); }
      // Warnings and errors are only collected and the parse goes on; a fatal error is rethrown,
      // so it ends the parse and leaves this method.
      public void fatalError(SAXParseException e) throws SAXParseException { throw e; }
    });
    Element root = builder.parse(is).getDocumentElement();
    // A security-constraint has no naming child, so each one gets a number in document order: 0,
    // 1, 2.
    int constraint = 0;
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) continue;
      Element e = (Element)n;
      String tag = e.getTagName();
      if (tag.equals("servlet")) {
        String key = PREFIX + "servlet." + text(e, "servlet-name");
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
          if (!(c instanceof Element)) continue;
          String ctag = ((Element)c).getTagName();
          if (ctag.equals("init-param")) {
            // Each init-param becomes its own key; servlet-name is skipped because it is already
            // part of the key.
            props.put(key + ".init-param." + text((Element)c, "param-name"), text((Element)c, "param-value"));
          } else if (!ctag.equals("servlet-name")) {
            flatten((Element)c, key + "." + ctag, props);
          }
        }
      } else if (tag.equals("servlet-mapping")) {
        props.put(PREFIX + "servlet-mapping." + text(e, "url-pattern"), text(e, "servlet-name"));
      } else if (tag.equals("context-param")) {
        props.put(PREFIX + "context-param." + text(e, "param-name"), text(e, "param-value"));
      } else if (tag.equals("mime-mapping")) {
        props.put(PREFIX + "mime-mapping." + text(e, "extension"), text(e, "mime-type"));
      } else if (tag.equals("error-page")) {
        String code = text(e, "error-code");
        // Keyed by the error code when there is one (text gives an empty string when it is
        // absent). For example, 404 gives web-app.error-page.error-code.404, and otherwise the
        // exception class name is used.
        String key = code.length() > 0 ? "error-code." + code : "exception-type." + text(e, "exception-type");
        props.put(PREFIX + "error-page." + key, text(e, "location"));
      } else if (tag.equals("env-entry")) {
        String key = PREFIX + "env-entry." + text(e, "env-entry-name");
        flatten(e, key, props);
        // flatten puts only the children's keys, so the entry's own key is set to its value here.
        props.put(key, text(e, "env-entry-value"));
      } else if (tag.equals("ejb-ref")) {
        flatten(e, PREFIX + "ejb-ref." + text(e, "ejb-ref-name"), props);
      } else if (tag.equals("security-constraint")) {
        flatten(e, PREFIX + "security-constraint." + (constraint++), props);
      } else {
        // For example, a session-config element with a session-timeout child gives
        // web-app.session-config.session-timeout.
        flatten(e, PREFIX + tag, props);
      }
    }
    return problems;
  }

  /**
   * Puts the text of <var>e</var> at <var>key</var>, or of each child at
   * <var>key</var>.&lt;child&gt;; the children of web-resource-collection and
   * form-login-config stand at their parent's level, and a child that
   * repeats or is in LISTS, or whose parent ends in -list, is joined with commas.
   */
  private static void flatten(Element e, String key, Properties props)
  {
    boolean leaf = true;
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (!(c instanceof Element)) continue;
      leaf = false;
      Element child = (Element)c;
      String tag = child.getTagName();
      // Under a -list key, every child's text is added to that key, whatever its tag.
      if (key.endsWith("-list")) {
        add(props, key, text(child));
      } else if (tag.equals("web-resource-collection") || tag.equals("form-login-config")) {
        // The block's children are flattened at the parent key, so a url-pattern lands at
        // security-constraint.0.url-pattern-list.
        flatten(child, key, props);
      } else if (e.getElementsByTagName(tag).getLength() > 1 || LISTS.indexOf("," + tag + ",") != -1) {
        add(props, key + "." + tag + "-list", text(child));
      } else {
        flatten(child, key + "." + tag, props);
      }
    }
    // Only an element without element children stores its own text.
    if (leaf) props.put(key, text(e));
  }

  private static void add(Properties props, String key, String value)
  {
    String old = props.getProperty(key);
    // The first value stands alone; later ones are appended after a comma, giving "/a,/b".
    props.put(key, old == null ? value : old + "," + value);
  }

  private static String text(Element e)
  {
    // getTextContent joins the text of all descendants.
    return e.getTextContent().trim();
  }

  private static String text(Element e, String child)
  {
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element && ((Element)c).getTagName().equals(child)) return text((Element)c);
    }
    // When the child is absent, the result is an empty string, not null.
    return "";
  }

  /**
   * The servlet mappings: url-pattern to servlet name.
   */
  public static OrderedProperties getServletMappings(Properties webProps)
  {
    // Strips web-app.servlet-mapping., so the keys are the url-patterns themselves.
    return PropertiesUtil.getChildren(webProps, PREFIX + "servlet-mapping");
  }

  /**
   * The context init parameters: name to value.
   */
  public static OrderedProperties getContextParams(Properties webProps)
  {
    return PropertiesUtil.getChildren(webProps, PREFIX + "context-param");
  }

  /**
   * The entries of one servlet's block, without the <code>web-app.servlet.&lt;name&gt;.</code> prefix.
   */
  public static OrderedProperties getServletProperties(Properties webProps, String name)
  {
    return PropertiesUtil.getChildren(webProps, PREFIX + "servlet." + name);
  }

  /**
   * The declared servlets' names: those with load-on-startup first, in
   * ascending order of its value, then the others in document order.
   */
  public static Vector getServletNames(Properties webProps)
  {
    Vector startup = new Vector();
    Vector others = new Vector();
    String prefix = PREFIX + "servlet.";
    String suffix = ".servlet-class";
    for (Enumeration e = webProps.propertyNames(); e.hasMoreElements(); ) {
      String key = (String)e.nextElement();
      if (!key.startsWith(prefix)) continue;
      // The name lies between the prefix and the suffix, and ".jsp-file" is 9 characters. For
      // example, web-app.servlet.foo.servlet-class gives foo.
      String name = key.endsWith(suffix) ? key.substring(prefix.length(), key.length() - suffix.length())
        : key.endsWith(".jsp-file") ? key.substring(prefix.length(), key.length() - 9) : null;
      if (name == null) continue;
      if (!webProps.containsKey(prefix + name + ".load-on-startup")) {
        others.addElement(name);
        continue;
      }
      int order = loadOrder(webProps, prefix + name);
      int i = 0;
      while (i < startup.size() && loadOrder(webProps, prefix + startup.elementAt(i)) <= order) i++;
      startup.insertElementAt(name, i);
    }
    for (int i = 0; i < others.size(); i++) startup.addElement(others.elementAt(i));
    return startup;
  }

  private static int loadOrder(Properties webProps, String key)
  {
    try {
      return Integer.parseInt(webProps.getProperty(key + ".load-on-startup").trim());
    } catch (NumberFormatException e) {
      // A load-on-startup value that is not a number sorts after every numeric one.
      return Integer.MAX_VALUE;
    }
  }
}
