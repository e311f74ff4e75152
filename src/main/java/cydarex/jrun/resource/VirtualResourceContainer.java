/*
 * Overlays named bindings on a proxied container. bindResource splits a slash path into segments,
 * walks or creates one nested VirtualResourceContainer per segment, and stores the last segment's
 * resource wrapped as a VirtualResource or VirtualResourceContainer. getResource checks these
 * bindings before falling back to the proxied container, so a binding hides a target resource of
 * the same name.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.util.OrderedHashtable;
import cydarex.jrun.util.RB;

public class VirtualResourceContainer extends ResourceContainerProxy {
    private String _vname;
    private OrderedHashtable _virtualResources;

    public VirtualResourceContainer(String vname, ResourceContainer target) {
	super(target);
	_virtualResources = new OrderedHashtable();
	_vname = vname;
    }

    public void bindResource(String path, Resource resource) {
	// Binding "/" swaps the proxied container itself instead of adding an entry, so only a
	// container fits there.
	if (path.equals("/")) {
	    if (resource instanceof ResourceContainer) {
		setResourceContainer((ResourceContainer) resource);
		return;
	    } else {
		throw new IllegalArgumentException(RB.getString(this, "VirtualResourceContainer.OnlyContainersAtRoot"));
	    }
	}
	// Drops one leading and one trailing slash, so "/a/b/" becomes "a/b".
	if (path.startsWith("/")) path = path.substring(1);
	if (path.endsWith("/")) path = path.substring(0, path.length() - 1);

	int sep = path.indexOf("/");

	if (sep != -1) {
	    String vname = path.substring(0, sep);
	    String nextVPath = path.substring(sep + 1);
	    VirtualResourceContainer vrc;
	    // For "a/b", an existing virtual child "a" is reused. A plain container there is wrapped
	    // so its contents stay reachable, and otherwise an empty DefaultResourceContainer is made.
	    Resource r = getResource(vname);
	    if (r instanceof VirtualResourceContainer) {
		vrc = (VirtualResourceContainer) r;
	    } else if (r instanceof ResourceContainer) {
		vrc = new VirtualResourceContainer(vname, (ResourceContainer) r);
	    } else {
		vrc = new VirtualResourceContainer(vname, new DefaultResourceContainer(vname));
	    }
	    _virtualResources.put(vname, vrc);

	    vrc.bindResource(nextVPath, resource);
	} else {
	    Resource r;
	    if (resource instanceof ResourceContainer) {
		r = new VirtualResourceContainer(path, (ResourceContainer) resource);
	    } else {
		r = new VirtualResource(path, resource);
	    }
	    _virtualResources.put(path, r);
	}
    }

    public Resource getResource(String path) {
	Resource r = (Resource) _virtualResources.get(path);
	if (r == null) {
	    r = super.getResource(path);
	}
	return r;
    }

    protected Resource getVirtualResource(String vname) {
	return (Resource) _virtualResources.get(vname);
    }
}
