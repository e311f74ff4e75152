/*
 * Maps resource names onto the web server's real filesystem through a RealPathResolver, while
 * still serving any virtual resources registered on the parent VirtualResourceContainer. Most
 * public methods first call init(), which binds a LocalDirectory for this container's root path,
 * and then delegate to the superclass. getResource checks virtual entries first and only then
 * resolves the name on disk. A name that resolves to a file becomes a LocalFile, and one that
 * resolves to a directory becomes a nested container with a longer root path. Binding is lazy and
 * is retried on each call until the resolver gives a path.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.resource.LocalDirectory;
import cydarex.jrun.resource.LocalFile;
import cydarex.jrun.resource.VirtualResourceContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

class WebserverResourceContainer extends VirtualResourceContainer {
	
	RealPathResolver _resolver;
	/**
	 * Prefix relative to the web server root: "" for the top container and, for nested ones, the
	 * parent prefix plus "/" plus the name, so "docs" under "" becomes "/docs".
	 */
	String _rootPath;
	/**
	 * Remains false for as long as the resolver returns null for the root, so each later call
	 * tries init() again.
	 */
	boolean initialized = false;
	
	public WebserverResourceContainer(RealPathResolver resolver) {
		this(resolver, "");
	}
	
	private WebserverResourceContainer(RealPathResolver resolver, String rootPath) {
		super("webserver", null);
		_resolver = resolver;
		_rootPath = rootPath;
	}
	
	public boolean containsResource(String resourceName) {
		init();
		return super.containsResource(resourceName);
	}
	public Resource createResource(String resourceName) throws java.io.IOException {
		init();		
		return super.createResource(resourceName);
	}
	public ResourceContainer createResourceContainer(String resourceName) throws java.io.IOException {
		init();	
		return super.createResourceContainer(resourceName);
	}
	public void delete() throws java.io.IOException {
		init();	
		super.delete();
	}
	public boolean exists() {
		init();	
		return super.exists();
	}
	public InputStream getInputStream() throws java.io.IOException {
		init();	
		return super.getInputStream();
	}
	public long getLastModified() {
		init();
		return super.getLastModified();
	}
	public String getName() {
		init();
		return super.getName();
	}
	public OutputStream getOutputStream() throws java.io.IOException {
		init();
		return super.getOutputStream();
	}
	
	public String getRealPath(String resourceName) {
		init();
		// Returns null when no backing directory could be bound, instead of asking the superclass
		// without one.
		return initialized ? super.getRealPath(resourceName) : null;
	}
	
	public Resource getResource(int i) {
		init();
		return super.getResource(i);
	}
	/**
	 * Strips one leading and one trailing slash, so "/img/" is looked up as "img"; a virtual
	 * resource of that name takes precedence over a file on disk.
	 */
	public Resource getResource(String resourceName) {		
		if (resourceName.startsWith("/")) {
			resourceName = resourceName.substring(1);
		}
		if (resourceName.endsWith("/")) {
			resourceName = resourceName.substring(0, resourceName.length() - 1);
		}
		Resource r = getVirtualResource(resourceName);
		if (r == null) {
			r = getWebserverResource(resourceName);
		}
		return r;
	}
	public int getResourceCount() {
		init();
		return super.getResourceCount();
	}
	public Enumeration getResourceNames() {
		init();
		return super.getResourceNames();
	}
	public Resource[] getResources() {
		init();
		return super.getResources();
	}
	public long getSize() {
		init();
		return super.getSize();
	}
	
	private Resource getWebserverResource(String resourceName) {
		if (! initialized) init();
		// For root "/docs" and name "a.html" this asks the resolver for "/docs/a.html".
		String realpath = _resolver.getRealPath(_rootPath + "/" + resourceName);
		Resource r;
		if (realpath == null) {
			r = null;
		}
		else {
			File f = new File(realpath);
			// Both a null real path and a path that does not exist on disk yield null.
			if (! f.exists()) r = null;
			else if (f.isFile()) r = new LocalFile(f);
			else {
				// A child container is initialized immediately so that it is bound to its
				// directory before it is returned.
				r = new WebserverResourceContainer(_resolver, _rootPath + "/" + resourceName);
				((WebserverResourceContainer)r).init();
			}	
		}
		return r;
	}
	
	private void init() {
		if (! initialized) {
			// The top container asks for "/" and a nested one for, say, "/docs/"; a null answer
			// leaves the container unbound.
			String realpath = _resolver.getRealPath(_rootPath.concat("/"));
			if (realpath != null) {
				super.setResourceContainer(new LocalDirectory(new File(realpath)));
				initialized = true;
			}
		}
	}
	
	public boolean isReadable() {
		init();
		return super.isReadable();
	}
	public boolean isWritable() {	
		init();
		return super.isWritable();
	}
	public void renameTo(String newName) throws java.io.IOException {
		init();
		super.renameTo(newName);
	}
	
}
