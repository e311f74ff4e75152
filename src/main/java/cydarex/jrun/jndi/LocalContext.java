package cydarex.jrun.jndi;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;

/**
A local context.  Local means local to the JVM that creates an instance
of this class.  This context supports the java:comp, comp/env and
comp/env/jdbc, ejb, jms, mail and url subcontexts and arbitrary subcontext
trees off these.  If ejipt is present, lookups that fail in the root
context are delegated to ejipt, allowing transparent local and remote lookups.

@see cydarex.jrun.jndi.JNDIService
*/

public class LocalContext implements Context, Serializable {

	/**
	Context is closed or invalid.
	*/
	final static String _CONTEXT$CLOSED = "Context invalid or closed";

	/**
	Enumeration is closed or invalid.
	*/
	final static String _ENUMERATION$CLOSED = "Enumeration invalid or closed";

	/**
	Reference could not be resolved.
	*/
	final static String _REFERENCE$FAILED = "Failed to resolve reference";

	/**
	Local map of entries.
	*/
	final Hashtable _entries = new Hashtable();

	/**
	The environment for this Context.
	*/
	Hashtable _environment;

	/**
	The parent (superior) Context.
	*/
	LocalContext _parent;

	/**
	This Context's root name.
	*/
	String _myName;

	/**
	NameParser of this Context.
	*/
	final NameParser _nameParser = new Parser();

	/**
	Context used for delegating failed root lookups, or null if ejipt is not available.
	*/
	static Context ejipt_context = null;
	static {
		// Runs once per class load. Any Throwable, including a missing ejipt class, leaves
		// ejipt_context null, which turns off delegation.
		try {
			Hashtable env = new Properties();
			env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "cydarex.ejipt.ContextFactory");
			ejipt_context = new InitialContext(env);
		} catch (Throwable t) {
			// discard
			ejipt_context = null;
		}
	}

	/**
	Constructor creates new root Context.
	*/
	public LocalContext(Hashtable environment)
	{
		// this context is unnamed
		_environment = environment;

		// setup subcontext hierarchy underneath
		LocalContext subctx = createLocalSubcontext("java:comp");
		// The root holds a single entry keyed "java:comp". With the "/" separator,
		// "java:comp/env/jms/x" splits into "java:comp", "env", "jms" and "x", and lookup walks
		// these contexts in turn.
		subctx = subctx.createLocalSubcontext("env");
		subctx.createLocalSubcontext("jdbc");
		subctx.createLocalSubcontext("ejb");
		subctx.createLocalSubcontext("jms");
		subctx.createLocalSubcontext("mail");
		subctx.createLocalSubcontext("url");
	}

	/**
	Special constructor for creating new subcontexts.
	*/
	protected LocalContext(Hashtable environment, String rootName, LocalContext parent)
	{
		_environment = environment;
		_myName = rootName;
		_parent = parent;
	}

	/**
	Adds a property to the environment.
	*/
	public final synchronized Object addToEnvironment(String propName, Object propVal) throws NamingException
	{
		// Returns the previous value of the property, or null if it had none.
		if (_environment == null) _environment = new Hashtable();
		return _environment.put(propName, propVal);
	}

	/**
	Bind this name.
	*/
	public void bind(String name, Object obj) throws NamingException {
		bind(new CompositeName(name), obj);
	}

	/**
	Bind this name.
	*/
	public final void bind(Name name, Object obj) throws NamingException
	{
		if(name.isEmpty() || obj == null) throw new IllegalArgumentException();

		synchronized(_entries)
		{
			try
			{
				// A NameNotFoundException means the name is free. At the root, a local miss is
				// retried in ejipt, so a name found there also counts as already bound.
				if(lookup(name) != null) throw new NameAlreadyBoundException(name.toString());
			}
			catch (NameNotFoundException ex) { }

			Name parsed = parseName(name);
			if(parsed.size() == 1) _entries.put(name.toString(), obj); // always flat
			else {
				// Intermediate contexts are not created here; the first component must already
				// name a Context.
				Object subcontext = lookup(parsed.get(0));
				if(!(subcontext instanceof Context)) throw new NotContextException(parsed.get(0));
				((Context)subcontext).bind(parsed.getSuffix(1), obj);
			}
		}
	}

	/**
	Close the Context.
	*/
	public void close() throws NamingException {
	}

	/**
	Compose a compound name.
	*/
	public String composeName(String name, String prefix) throws NamingException {
		return composeName(parseName(name), parseName(prefix)).toString();
	}

	/**
	Compose a compound name.
	*/
	public final Name composeName(Name name, Name prefix) throws NamingException {

		if(name instanceof CompositeName || prefix instanceof CompositeName) throw new OperationNotSupportedException("Cannot compose composite names");

		final Name comp = (Name)prefix.clone();
		comp.addAll(name);
		return new CompositeName().add(comp.toString());
	}

	/**
	Create a subcontext (internal implementation).
	*/
	private LocalContext createLocalSubcontext(String name)
	{
		// Overwrites any existing entry of the same name. The subcontext gets its own empty
		// environment, not the parent's.
		final LocalContext subctx = new LocalContext(new Hashtable(), name, this);
		_entries.put(name, subctx);
		return subctx;
	}

	/**
	Creates a subcontext.
	*/
	public Context createSubcontext(String name) throws NamingException {
		return createSubcontext(new CompositeName(name));
	}

	/**
	Creates a subcontext.
	*/
	public final Context createSubcontext(Name name) throws NamingException {
		// The whole name string becomes the new context's _myName, and bind requires every parent
		// context to exist already.
		final Context ctx = new LocalContext(new Hashtable(), name.toString(), this);
		bind(name, ctx);
		return ctx;
	}

	/**
	Destroy a subcontext.
	*/
	public void destroySubcontext(String name) throws NamingException {
		destroySubcontext(new CompositeName(name));
	}

	/**
	Destroy a subcontext.
	*/
	public final void destroySubcontext(Name name) throws NamingException {
		// Does not check that the target is a context; whatever is bound there is removed.
		if(name.isEmpty()) throw new IllegalArgumentException();
		unbind(name);
	}

	/**
	Dump everything to the PrintWriter.
	*/
	private static void dump(Context ctx, int level, PrintWriter out) throws NamingException {

		String pad = "";
		for(int i = 0; i < level; i++) pad += "\t";

		// list("") enumerates this context's own entries, and each nested Context is printed one
		// tab deeper.
		final Enumeration e = ctx.list("");
		while(e.hasMoreElements())
		{
			final String name = ((NameClassPair)e.nextElement()).getName();
			Object o = ctx.lookup(name);
			out.println(pad+name+":-->"+o);
			if(o instanceof Context) dump((Context)o, level+1, out);
		}
	}

	/**
	Dump the whole tree below the given Context to the PrintWriter.
	*/
	public static void dump(Context ctx, PrintWriter out) throws NamingException {
		dump(ctx, 0, out);
	}

	/**
	Get the environment for this Context.
	*/
	public final synchronized Hashtable getEnvironment() throws NamingException
	{
		// Returns the table itself, so changes made by callers affect this context.
		if (_environment != null) return _environment;
		else return _environment = new Hashtable();
	}

	/**
	Gets the root relative name.
	*/
	public String getNameInNamespace() throws NamingException
	{
		Name answer = parseName("");
		LocalContext ctx = this;
		// Stops at the root, whose _myName is null. Example: the "jms" subcontext yields
		// "java:comp/env/jms".
		while(ctx != null && ctx._myName != null)
		{
			answer.add(0, ctx._myName);
			ctx = ctx._parent;
		}
		return answer.toString();
	}

	/**
	Returns this Context's name parser.
	*/
	public NameParser getNameParser(String name) throws NamingException {
		return _nameParser;
	}

	/**
	Returns this Context's name parser.
	*/
	public final NameParser getNameParser(Name name) throws NamingException {
		return _nameParser;
	}

	/**
	list all names.
	*/
	public NamingEnumeration list(String name) throws NamingException {
		return list(new CompositeName(name));
	}

	/**
	list all names.
	*/
	public final NamingEnumeration list(Name name) throws NamingException
	{
		// An empty name lists this context; otherwise the named Context lists itself.
		if(name.isEmpty()) return new Names();

		final Object sctx = lookup(name);
		if(!(sctx instanceof Context)) throw new NotContextException(name+" cannot be listed");

		return ((Context)sctx).list("");
	}

	/**
	list bindings
	*/
	public NamingEnumeration listBindings(String name) throws NamingException {
		return listBindings(new CompositeName(name));
	}

	/**
	list bindings
	*/
	public final NamingEnumeration listBindings(Name name) throws NamingException
	{
		if(name.isEmpty()) return new Bindings();

		final Object sctx = lookup(name);
		if(!(sctx instanceof Context)) throw new NotContextException(name+" cannot be listed");

		return ((Context)sctx).listBindings("");
	}

	/**
	Retrieve the object bound to specified name.
	*/
	public Object lookup(String name) throws NamingException {
		return lookup(new CompositeName(name));
	}

	/**
	Retrieve the object bound to specified name.
	*/
	public final Object lookup(Name name) throws NamingException {

		Object obj;

		try
		{
			// get compound name
			final Name parsed = parseName(name);
			if(parsed.isEmpty()) return this; // root context


			// find local subcontext
			final String key = parsed.get(0); // always flat
			obj = _entries.get(key);
			if(obj == null) throw new NameNotFoundException(parsed+" not found");

			// return object from this context
			if(parsed.size() == 1)
			{
				// Only a Reference in the final component is resolved through NamingManager. A
				// Reference in an intermediate position is not a Context and fails below.
				if(obj instanceof Reference)
				{
					try
					{
						obj = NamingManager.getObjectInstance(obj, null, this, _environment);
					}
					catch (Exception ex)
					{
						// A NamingException passes through unchanged; any other exception is
						// wrapped with its root cause.
						if (ex instanceof NamingException) throw (NamingException)ex;
						NamingException ne = new NamingException(_REFERENCE$FAILED);
						ne.setRootCause(ex);
						throw ne;
					}
				}
			}
			else // descend into subcontext
			{
				if(!(obj instanceof Context))	throw new NamingException("Not a Context: "+name.toString());
				obj = ((Context)obj).lookup(parsed.getSuffix(1));
			}
		} catch (NamingException ne) {
			// Only the root delegates. A failure in a subcontext propagates up to the root, which
			// retries the whole original name against ejipt.
			if ((ejipt_context != null) && (_parent == null)) {
				// delegate to ejipt from local root
				obj = ejipt_context.lookup(name);
			} else
				throw ne;
		}

		return obj;
	}

	/**
	Lookup the object bound to the specified (link) name.
	*/
	public Object lookupLink(String name) throws NamingException {
		return lookupLink(new CompositeName(name));
	}

	/**
	Lookup the object bound to the specified (link) name.
	*/
	public final Object lookupLink(Name name) throws NamingException {
		// Links are not told apart from other bindings; this resolves exactly like lookup.
		return lookup(name);
	}

	/**
	Parses name to compound (local) name.
	*/
	private Name parseName(String name) throws NamingException {
		return _nameParser.parse(name);
	}

	/**
	Parses name to compound (local) name.
	*/
	private Name parseName(Name name) throws NamingException
	{
		Name parsed = name;
		// A CompoundName is used as given. Any other Name is turned into a string and reparsed
		// with this context's syntax.
		if(!(parsed instanceof CompoundName)) parsed = this.parseName(parsed.toString());
		return parsed;
	}

	/**
	rebind this name
	*/
	public void rebind(String name, Object obj) throws NamingException {
		rebind(new CompositeName(name), obj);
	}

	/**
	rebind this name
	*/
	public final void rebind(Name name, Object obj) throws NamingException
	{
		if(name.isEmpty() || obj == null) throw new IllegalArgumentException();

		final Name parsed = parseName(name);
		// Unlike bind, rebind takes no lock, overwrites silently and never delegates to ejipt. It
		// walks raw entries, so References on the path are not resolved.
		final String key = parsed.get(0); // always flat

		// bind entry directly, find subcontext recursively
		if(parsed.size() == 1) _entries.put(key, obj);
		else
		{
			Object subcontext = _entries.get(key);
			if(subcontext == null) throw new NameNotFoundException(key);
			if(!(subcontext instanceof Context)) throw new NotContextException(key);
			((Context)subcontext).rebind(parsed.getSuffix(1), obj);
		}
	}

	/**
	Removes a property from the environment.
	*/
	public final synchronized Object removeFromEnvironment(String propName) throws NamingException {
		return (_environment == null) ? null : _environment.remove(propName);
	}

	/**
	rename name.
	*/
	public void rename(String oldName, String newName) throws NamingException {
		rename(new CompositeName(oldName), new CompositeName(newName));
	}

	/**
	rename name.
	*/
	public void rename(Name oldName, Name newName) throws NamingException
	{
		if(oldName.isEmpty() || newName.isEmpty()) throw new IllegalArgumentException();

		synchronized(_entries)
		{
			// The whole rename holds this context's _entries lock. The binding itself is moved, so
			// a Reference stays a Reference.
			final Name parsed = parseName(oldName);
			final Object parent = lookup(parsed.getPrefix(parsed.size() - 1));
			final Object all = parent instanceof LocalContext
				? ((LocalContext)parent)._entries.get(parsed.get(parsed.size() - 1)) : lookup(oldName);
			if(all == null) throw new NameNotFoundException(oldName.toString());

			boolean renamed = false;
			try
			{
				// Unbinding first lets newName equal oldName without raising
				// NameAlreadyBoundException. If the bind fails, the finally block binds the old
				// name again.
				unbind(oldName);
				bind(newName, all);
				renamed = true;
			}
			finally
			{
				// restore the old binding if the rename failed
				if(!renamed) bind(oldName, all);
			}
		}
	}

	/**
	for convenience, the full name of this context.
	*/
	public String toString() {
		return _myName == null ? "ROOT" : _myName;
	}

	/**
	Unbind name.
	*/
	public void unbind(String name) throws NamingException {
		unbind(new CompositeName(name));
	}

	/**
	unbind name.
	*/
	public final void unbind(Name name) throws NamingException
	{
		if(name.isEmpty()) throw new IllegalArgumentException();

		// A missing final key is ignored without error, but a missing intermediate context throws
		// NameNotFoundException.
		final Name parsed = parseName(name);
		final String key = parsed.get(0); // always flat

		// find entry directly, find subcontext recursively
		if(parsed.size() == 1) _entries.remove(key);
		else
		{
			Object subcontext = _entries.get(key);
			if(subcontext == null) throw new NameNotFoundException(key);
			if(!(subcontext instanceof Context)) throw new NotContextException(key);
			((Context)subcontext).unbind(parsed.getSuffix(1));
		}
	}

	/**
	Enumeration of atomic names.
	*/
	class Names implements  NamingEnumeration {

		/**
		 * The key enumeration is taken when this enumeration is created.
		 */
		Enumeration names = _entries.keys();

		public final void close() {
			// After close, hasMoreElements and next throw IllegalStateException.
			names = null; // garbage collect
		}

		public final boolean hasMore() throws NamingException {
			return hasMoreElements();
		}

		public final boolean hasMoreElements() {

			if(names == null) throw new IllegalStateException(_ENUMERATION$CLOSED);

			return names.hasMoreElements();
		}

		public Object next() throws NamingException {

			if(names == null) throw new IllegalStateException(_ENUMERATION$CLOSED);

			final String key = (String)names.nextElement();
			Object obj = _entries.get(key);
			final String className;
			// A Reference reports the class it refers to, not its own class.
			if(obj instanceof Reference) className = ((Reference)obj).getClassName();
			else className = obj.getClass().getName();
			return new NameClassPair(key, className);
		}

		public final Object nextElement() {

			try
			{
				// A NamingException from next becomes a null element.
				return next();
			}
			catch (NamingException ex)
			{
				// discard
			}
			return null;
		}
	}

	/**
	Enumeration of atomic bindings.
	*/
	final class Bindings extends Names {

		Bindings() {
			super();
		}

		public Object next() throws NamingException {

			if(names == null) throw new IllegalStateException(_ENUMERATION$CLOSED);

			final String key = (String)names.nextElement();
			final Object obj = _entries.get(key);

			// return (lookup name, class name, bound object)
			if(obj instanceof Reference)
			{
				try
				{
					// References are resolved against the enclosing context and its environment.
					final Object objinst = NamingManager.getObjectInstance(obj, null, LocalContext.this, _environment);
					return new Binding(key, ((Reference)obj).getClassName(), objinst);
				}
				catch (Exception ex)
				{
					if (ex instanceof NamingException) throw (NamingException)ex;
					NamingException ne = new NamingException(_REFERENCE$FAILED);
					ne.setRootCause(ex);
					throw ne;
				}
			}

			return new Binding(key, obj.getClass().getName(), obj);
		}
	}

	/**
	A (local) name parser.
	*/
	final class Parser implements NameParser {

		/**
		Syntax.
		*/
		private final Properties syntax = new Properties();
		{
			// Example: "a/'b/c'" parses into two components, "a" and "b/c". Names are
			// case-sensitive, and a backslash escapes the separator.
			syntax.put("jndi.syntax.direction", "left_to_right");
			syntax.put("jndi.syntax.separator", "/");
			syntax.put("jndi.syntax.ignorecase", "false");
			syntax.put("jndi.syntax.escape", "\\");
			syntax.put("jndi.syntax.beginquote", "'");
		}

		Parser() {
		}

		/**
		Parse name.
		*/
		public Name parse(String name) throws NamingException {
			return new CompoundName(name, syntax);
		}
	}
}
