package cydarex.jrun.resource;

import cydarex.jrun.Resource;

/**
 * A resource bound under a virtual name: the name is its own, everything
 * else comes from the resource it stands for.
 */
public class VirtualResource extends ResourceProxy {
    private String _vname;

    public VirtualResource(String vname, Resource resource) {
	super(resource);
	_vname = vname;
    }

    public String getName() {
	return _vname;
    }
}
