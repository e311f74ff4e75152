package cydarex.jrun.jndi;

import cydarex.jrun.ServletService;

import java.util.Hashtable;

import javax.naming.InitialContext;

/**
This class implements JNDI support for this JRun Engine.

@ant.example
<servlet code="cydarex.jrun.jndi.JNDIService" name="JNDI">
</servlet>

*/

public class JNDIService extends ServletService
{

	/**
	Cached context factory class.
	*/
	static Class contextFactoryClass = null;

	/**
	Loads a class by name, turning a missing class into a NoClassDefFoundError.
	*/
	static Class classForName(String what)
	{
		try
		{
			return Class.forName(what);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	Shutdown the servlet.
	*/
	public void destroy()
	{
		super.destroy();
	}

	/**
	Gets info about the servlet.

	@return A string with info about the servlet
	*/
	public String getServletInfo()
	{
		return "JNDI Service";
	}

	/**
	Initialize the servlet.
	*/
	public void init() throws Exception
	{
		super.init();

		Hashtable ht = System.getProperties();
		// The class is resolved once and cached. Putting its name into the live system properties
		// makes it the default factory for every InitialContext created without its own
		// environment.
		ht.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, (contextFactoryClass != null ? contextFactoryClass : (contextFactoryClass = classForName("cydarex.jrun.ContextFactory"))).getName());
		// Construction runs the factory just registered; the instance is not kept.
		new InitialContext();
	}
}
