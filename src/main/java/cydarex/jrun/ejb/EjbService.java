package cydarex.jrun.ejb;

import cydarex.ejipt.Ejipt;
import cydarex.jrun.GenericService;
import cydarex.jrun.License;
import cydarex.jrun.ServletService;
import cydarex.jrun.license.JRun30License;
import cydarex.jrun.servlet.JRunSE;
import cydarex.jrun.util.RB;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;

public class EjbService
    extends    ServletService
{
    public static final String	EJIPT_IMPL	= "ejipt.classname";
    
	/** The EJB container run by this service.
	 */
    	
	private Ejipt	container;

	//
	//	jRun support code
	//

	static Class networkServiceClass;
	/**
	 * Caches nothing itself. A missing class surfaces as NoClassDefFoundError, not as a checked
	 * exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	} // Emulation of Class.forName(String).



    /** Cleanup service: stop the container */


    public void destroy()
    {
		// The parent is destroyed first. The container is unexported before it is stopped.
		super.destroy();
		
		try { 
			// stop the container
			if ( container != null ) {
				container.unexport();
				container.stop();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The field is cleared even when stopping fails, so a later destroy does nothing.
			container = null;
		}
	}
	/** Servlet Info */
    public String getServletInfo() {
		return RB.getString(this, "EjbService.name");
	}
	
	
	
	/** Initialize service: create and start the container */
	
    public void init() throws Exception
    {
		super.init();
		
		//
		//	Initialize EJIPT server.
		//
		
        try
        {
			//	If the EJIPT_IMPL parameter is set then use that class as the
			//	container instead of EjbServer
			
			String	implClass	= getInitParameter (EJIPT_IMPL);
			
			//	Only run the container with the Enterprise License Key.
			
			License	license	= (License)findService("jrun.License");
			
			// A missing license service fails init. The message is read from the NetworkService
			// bundle, and that class is loaded once and then cached.
			if (license == null)
				throw new Exception( RB.getString(networkServiceClass != null ? networkServiceClass : (networkServiceClass = classForName("cydarex.jrun.NetworkService")), "NetworkService.NoLicense") );

			// A JRun30License of any other edition ends init quietly with no container, so destroy
			// has nothing to stop. Other License types go on.
			if (license instanceof JRun30License && !"JR300E".equals (((JRun30License)license).getEditionCode ()))
			{
				if (getLogger ().isDebugEnabled ())
					getLogger ().logDebug ( RB.getString(this, "EjbService.NotEnterpriseKey") );
					
				return;
			}
			
			
			//	prepare the ejipt environment and properties
			
			Ejipt.prepareEnvironment ( true );
			Ejipt.prepareProperties ( null );

			if ( implClass == null )
			{	
				// Must be assigned before the constructor runs, because the constructor may
				// already log through it.
				EjbServer.g_logger = getLogger();
				container = new EjbServer();
			}
			else {
				// otherwise, the developer had their own implementation of ejipt they 
				// want us to use..	
				container = (Ejipt) Class.forName(implClass).newInstance();
			}
			
			// The container is started before it is exported. The stub loader is only read after
			// export.
			container.start();
			
			container.export(0);
			
			// extract our actual stub loader.
			JRunSE.setServerClassLoader ( container.getStubLoader() );
        }
        catch (Exception e)
        {
			// Any failure up to here, including a bad class name or cast, fails init.
			e.printStackTrace();
			throw new ServletException(e);
        }
        
        //	
        //	bind name to naming service.
        //	
        
        try {
			
			// create a normal jndi context
			Properties p = new Properties();
			p.put(Context.INITIAL_CONTEXT_FACTORY, "cydarex.ejipt.ContextFactory");
			// If either system property is unset, the URL holds the text "null" there.
			p.put(Context.PROVIDER_URL, "ejipt://"+System.getProperty("ejipt.classServer.host")+
					":"+System.getProperty("ejipt.classServer.port"));
			
			InitialContext ejb_context = new InitialContext ( p );

			// look up the user transaction in the ejipt naming service, then close our context
			Object utx_obj;
			try {
				utx_obj = ejb_context.lookup("javax.transaction.UserTransaction");
			} finally {
				ejb_context.close();
			}

			// re-open context as a jrun context
			p.put(Context.INITIAL_CONTEXT_FACTORY, "cydarex.jrun.ContextFactory");
			// Same properties with only the factory swapped, so the provider URL is reused.
			InitialContext i_context = new InitialContext ( p );

			// now bind the object in the context, in place of one an earlier init bound
			i_context.rebind ( "java:comp/UserTransaction", utx_obj );

			getLogger().logInfo( RB.getString( this, "EjbService.info.bindok"));
			
			// now close our context.
			i_context.close();
			
			
        } catch (Exception e ) {
			// unable to bind; log it and go on
			e.printStackTrace();								
			// A binding failure only warns. init still succeeds with the container running.
			getLogger().logWarning(RB.getString( this, "EjbService.warning.bindexception", e.getMessage()), e);
        }
        
     }

  
         
}
