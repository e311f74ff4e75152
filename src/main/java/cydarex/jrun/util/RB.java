package cydarex.jrun.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message bundles. Each package keeps its messages in
 * <code>&lt;package path&gt;/resource.properties</code>, under keys that
 * start with the class name (<code>JRunSE.NoLicense</code>); arguments are
 * MessageFormat's <code>{0}</code>, <code>{1}</code>.
 *
 */
public class RB
{
  private static final String DEFAULT_BUNDLE = "cydarex/jrun/resource";

  private String baseName;
  private Locale locale;

  public RB(String baseName)
  {
    this(null, baseName);
  }

  public RB(Locale locale, String baseName)
  {
    this.locale = locale;
    this.baseName = baseName;
  }

  public String getString(String key)
  {
    String message = find(baseName, locale, key);
    return message == null ? key : message;
  }

  public String getString(String key, Object arg)
  {
    return format(getString(key), new Object[] { arg });
  }

  /**
   * Returns the message <var>key</var> for <var>owner</var> (an object, a
   * Class or null): from the bundle of the owner's package, then those of
   * its superclasses' packages, then the <code>cydarex/jrun</code> bundle.
   * An unknown key gives the key itself.
   */
  public static String getString(Object owner, String key, Object... args)
  {
    return getString(owner, null, key, args);
  }

  public static String getString(Object owner, Locale locale, String key, Object... args)
  {
    Class c = owner == null ? null : owner instanceof Class ? (Class)owner : owner.getClass();
    String message = null;
    for (; c != null && message == null; c = c.getSuperclass()) {
      String name = c.getName();
      int dot = name.lastIndexOf('.');
      if (dot != -1) {
        message = find(name.substring(0, dot).replace('.', '/') + "/resource", locale, key);
      }
    }
    if (message == null) message = find(DEFAULT_BUNDLE, locale, key);
    return format(message == null ? key : message, args);
  }

  private static String find(String baseName, Locale locale, String key)
  {
    try {
      ResourceBundle bundle = ResourceBundle.getBundle(baseName.replace('/', '.'),
          locale == null ? Locale.getDefault() : locale, RB.class.getClassLoader());
      return bundle.containsKey(key) ? bundle.getString(key) : null;
    }
    catch (MissingResourceException e) {
      return null;
    }
  }

  private static String format(String message, Object[] args)
  {
    if (args == null || args.length == 0) return message;
    return MessageFormat.format(message, args);
  }
}
