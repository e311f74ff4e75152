/*
 * Copies resources by dispatching on whether source and destination are containers. A container
 * source is mirrored recursively: a same-named child container is found or created in the
 * destination and each child is copied into it through copy again. Plain resources are streamed in
 * 1024-byte chunks into an existing or newly created destination. copyTree differs from copy in
 * copying only the children of the source, not the source itself.
 */
package cydarex.jrun.resource;

import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceUtils {

  private static RB rb = new RB("cydarex/jrun/resource/resource");

  private ResourceUtils() {
  }

  public static void copy(cydarex.jrun.Resource source, cydarex.jrun.Resource dest) throws IOException {
    if (source instanceof cydarex.jrun.ResourceContainer) {
      if (dest instanceof cydarex.jrun.ResourceContainer) {
        copyContainerToContainer((cydarex.jrun.ResourceContainer) source, (cydarex.jrun.ResourceContainer) dest);
      } else {
        // Only this pairing is refused: a container cannot be copied into a plain resource.
        throw new IllegalArgumentException(rb.getString("ResourceUtils.CantCopyResourceContainerToResource"));
      }
    } else {
      if (dest instanceof cydarex.jrun.ResourceContainer) {
        copyResourceToContainer(source, (cydarex.jrun.ResourceContainer) dest);
      } else {
        copyResource(source, dest);
      }
    }
  }

  /**
   * Copies container to container.
   */
  private static void copyContainerToContainer(cydarex.jrun.ResourceContainer source, cydarex.jrun.ResourceContainer dest) throws IOException {
    cydarex.jrun.ResourceContainer destContainer = null;
    cydarex.jrun.Resource destResource = dest.getResource(source.getName());
    // An existing same-named plain resource blocks the copy with IOException instead of being
    // replaced.
    if (destResource != null) {
      if (destResource instanceof cydarex.jrun.ResourceContainer) {
        destContainer = (cydarex.jrun.ResourceContainer) destResource;
      } else {
        throw new IOException(rb.getString("ResourceUtils.ResourceContainerCopyFailed"));
      }
    } else {
      destContainer = dest.createResourceContainer(source.getName());
    }
    cydarex.jrun.Resource sources[] = source.getResources();
    for (int i = 0; i < sources.length; i++) {
      copy(sources[i], destContainer);
    }
  }

  /**
   * Copies resource to resource.
   */
  private static void copyResource(cydarex.jrun.Resource source, cydarex.jrun.Resource dest) throws IOException {
    // A resource equal to its destination is skipped, so input and output are never opened on the
    // same target.
    if (source.equals(dest)) {
      return;
    }
    InputStream is = source.getInputStream();
    try {
      OutputStream os = dest.getOutputStream();
      try {
        byte buf[] = new byte[1024];
        int count = is.read(buf);
        while (count != -1) {
          os.write(buf, 0, count);
          count = is.read(buf);
        }
      } finally {
        // The output is closed before the input, and both are closed even when reading or writing
        // throws.
        os.close();
      }
    } finally {
      is.close();
    }
  }

  /**
   * Copies a resource to a container.
   */
  private static void copyResourceToContainer(cydarex.jrun.Resource source, cydarex.jrun.ResourceContainer dest) throws IOException {
    // For source "a.txt" and dest "backup", the target is backup/a.txt, created when absent.
    cydarex.jrun.Resource destResource = dest.getResource(source.getName());
    if (destResource == null) {
      destResource = dest.createResource(source.getName());
    } else if (destResource.equals(source)) {
      return;
    }
    InputStream is = source.getInputStream();
    try {
      OutputStream os = destResource.getOutputStream();
      try {
        byte buf[] = new byte[1024];
        int count = is.read(buf);
        while (count != -1) {
          os.write(buf, 0, count);
          count = is.read(buf);
        }
      } finally {
        os.close();
      }
    } finally {
      is.close();
    }
  }

  /**
   * Copies the contents of a resource container into another container.
   */
  public static void copyTree(cydarex.jrun.ResourceContainer source, cydarex.jrun.ResourceContainer dest) throws IOException {
    // For a source "site" holding a.txt, copyTree yields dest/a.txt, whereas copy(site, dest)
    // yields dest/site/a.txt.
    cydarex.jrun.Resource sources[] = source.getResources();
    for (int i = 0; i < sources.length; i++) {
      copy(sources[i], dest);
    }
  }
}
