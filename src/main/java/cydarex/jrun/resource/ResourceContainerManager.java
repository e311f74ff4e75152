/*
 * Resolves and creates resources by slash-separated paths below one root container fixed at
 * construction. Each public method treats "/" as the root itself, strips one leading and one
 * trailing slash, then walks segment by segment through getResource on successive containers.
 * createResource builds missing intermediate containers on the way, getRealPath hands the
 * unresolved tail to the deepest container found, and resolvePath recurses one segment at a time,
 * returning null when a step is missing or not a container.
 */
package cydarex.jrun.resource;

import cydarex.jrun.util.RB;

import java.io.IOException;
import java.util.StringTokenizer;

public class ResourceContainerManager implements cydarex.jrun.ResourceManager {
  private cydarex.jrun.ResourceContainer _container;

  public ResourceContainerManager(cydarex.jrun.ResourceContainer container) {
    _container = container;
  }

  public cydarex.jrun.Resource createResource(String name) throws IOException {
    if (name.equals("/")) {
      return _container;
    }
    name = trimLeadingAndTrailingSlashes(name);

    cydarex.jrun.ResourceContainer container = _container;
    // For "/a/b/c.txt" the tokens a and b are fetched or created as containers and c.txt is
    // created inside b; a path empty after trimming has no tokens and throws
    // IllegalStateException.
    for (StringTokenizer st = new StringTokenizer(name, "/"); ; ) {
      if (st.hasMoreTokens()) {
        String resourceName = st.nextToken();
        if (!st.hasMoreTokens()) {
          return container.createResource(resourceName);
        } else {
          cydarex.jrun.Resource resource = container.getResource(resourceName);
          if (resource == null && st.hasMoreTokens()) {
            resource = container.createResourceContainer(resourceName);
          }
          // An existing non-container in the middle of the path is a collision and raises
          // IOException.
          if (resource instanceof cydarex.jrun.ResourceContainer) {
            container = (cydarex.jrun.ResourceContainer) resource;
          } else {
            throw new IOException(RB.getString(this, "ResourceContainerManager.PathCollision", name));
          }
        }
      } else {
        throw new IllegalStateException();
      }
    }
  }

  public String getRealPath(String name) {
    if (name.equals("/")) {
      return _container.getRealPath(name);
    }
    name = trimLeadingAndTrailingSlashes(name);

    cydarex.jrun.ResourceContainer container = _container;
    StringTokenizer st = new StringTokenizer(name, "/");

    for (; ; ) {
      if (st.hasMoreTokens()) {
        String resourceName = st.nextToken();
        cydarex.jrun.Resource resource = container.getResource(resourceName);
        if (resource instanceof cydarex.jrun.ResourceContainer) {
          container = (cydarex.jrun.ResourceContainer) resource;
        } else {
          // Rebuilds the unmatched tail with a leading slash: for "/web/img/x.gif" where only web
          // is a container, web.getRealPath("/img/x.gif") gives the answer.
          name = "/" + resourceName;
          while (st.hasMoreTokens()) {
            name += "/" + st.nextToken();
          }
          return container.getRealPath(name);
        }
      } else {
        // Every segment matched a container, so the deepest one reports its own path.
        return container.getRealPath();
      }
    }
  }

  public cydarex.jrun.Resource getResource(String name) {
    return resolvePath(name, _container);
  }

  /**
   * @param name The name of a resource (ex: coldfusion).
   */
  private static String getRootName(String name) {
    int position = name.indexOf('/');
    if (position == -1) {
      return name;
    } else {
      return name.substring(0, position);
    }
  }

  public cydarex.jrun.ResourceContainer getRootResourceContainer() {
    return _container;
  }

  /**
   * @param name The name of a resource (ex: /resources/coldfusion/js/script.js).
   */
  public static cydarex.jrun.Resource resolvePath(String name, cydarex.jrun.ResourceContainer container) {
    if (name.equals("/")) {
      return container;
    } else {
      name = trimLeadingAndTrailingSlashes(name);

      // A single segment is looked up directly; on a miss it falls through below, where the same
      // lookup fails again and null is returned.
      if (name.indexOf('/') == -1) {
        cydarex.jrun.Resource r = container.getResource(name);
        if (r != null) {
          return r;
        }
      }

      String rootName = getRootName(name);
      cydarex.jrun.ResourceContainer rootResourceContainer = null;
      cydarex.jrun.Resource rootResource = container.getResource(rootName);
      // Recursion happens only when the name contains a slash, so trimRootName never yields null
      // here.
      if (rootResource instanceof cydarex.jrun.ResourceContainer) {
        rootResourceContainer = (cydarex.jrun.ResourceContainer) container.getResource(rootName);
      }
      if (rootResourceContainer != null) {
        return resolvePath(trimRootName(name), rootResourceContainer);
      } else {
        return null;
      }
    }
  }

  /**
   * @param path The path to trim ("foo/bar", "foo/", "/foo/", "/foo", "foo/bar/", "/foo/bar",  "/foo/bar/").
   * @return The same path, but with one leading and one trailing "/" char removed.
   */
  private static String trimLeadingAndTrailingSlashes(String path) {
    if (path.startsWith("/")) {
      path = path.substring(1);
    }
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path;
  }

  /**
   * @param path The path to trim (foo/bar).
   * @return Returns "bar" when given "foo/bar". Returns null when given "foo".
   */
  private static String trimRootName(String path) {
    int position = path.indexOf('/');
    if (position == -1) {
      return null;
    } else {
      return path.substring(position + 1);
    }
  }
}
