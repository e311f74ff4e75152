package cydarex.jrun.naming;

/**
 * The one server-wide name space, holding slash paths such as
 * <code>/localfs/&lt;path&gt;</code> and <code>/jvms/&lt;name&gt;/resources</code>.
 * Binding and unbinding are synchronized, so that threads creating the
 * levels of a path at once do not replace each other's.
 *
 */
public class GlobalNameSpace
  extends NameSpaceDirectory
{
  private static final GlobalNameSpace nameSpace = new GlobalNameSpace();

  public static GlobalNameSpace getNameSpace()
  {
    return nameSpace;
  }

  public synchronized void bindName(String name, Object obj)
  {
    super.bindName(name, obj);
  }

  public synchronized void unbindName(String name)
  {
    super.unbindName(name);
  }
}
