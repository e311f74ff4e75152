/*
 * Reads command-line options, then for each deploy, redeploy or remove request opens the named EAR
 * file or directory, parses its META-INF/application.xml and acts on every module listed there.
 * Web modules go to WarDeploy with a directory under the server directory named by the context
 * root. EJB modules are first copied into the server's deploy directory, then a Deploy object is
 * run. The root directory and server name default to system properties, may be overridden by -j
 * and -s, and must both be known before any action runs.
 */
package cydarex.jrun.tools;

import cydarex.ejipt.tools.Deploy;
import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.resource.JarResource;
import cydarex.jrun.resource.LocalDirectory;
import cydarex.jrun.resource.LocalFile;
import cydarex.jrun.resource.ResourceNameSpace;
import cydarex.jrun.resource.ResourceUtils;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.PropertiesUtil;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.SAXReader;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//----------------------------------------------------------------------------------
// Ear Deploy Tool
//----------------------------------------------------------------------------------
public class EarDeploy
{
	//------------------------------------------------------------------------------
	// Application Deployment Action Types
	//------------------------------------------------------------------------------
	public static final String DEPLOY_EAR   = "deploy";
	/**
	 * Long option names; JRUN_ROOTDIR and SERVER_NAME also fill the missing-argument messages.
	 */
	public static final String REDEPLOY_EAR = "redeploy";
	public static final String REMOVE_EAR   = "remove";
	public static final String JRUN_ROOTDIR = "rootdir";
	public static final String SERVER_NAME  = "server";

	//------------------------------------------------------------------------------
	// Application Deployment Long Options Mapped to Actions
	//------------------------------------------------------------------------------
	public static final int DEPLOY    = 'd';
	/**
	 * These codes are both the getopt option letters and the action values handed to doEAR, doEJB
	 * and doWAR.
	 */
	public static final int REDEPLOY  = 'r';
	public static final int REMOVE    = 'x';
	
	/**
	 * Container whose application.xml and module entries are read.
	 */
	private ResourceContainer ear;
	private String rootdir;
	private String server;
	private boolean verbose;
	
	/**
	 * Suffixes handed to every JarResource built here, both for the EAR file and for modules read
	 * from plain files.
	 */
	private static final String[] SUFFIXES = { ".jar", ".ear", ".war" }; 

	//------------------------------------------------------------------------------
	// Long Options
	//------------------------------------------------------------------------------
	private static final LongOpt[] longopts = {
		new LongOpt(DEPLOY_EAR,   LongOpt.REQUIRED_ARGUMENT, null, DEPLOY),
		new LongOpt(REDEPLOY_EAR, LongOpt.REQUIRED_ARGUMENT, null, REDEPLOY),
		new LongOpt(REMOVE_EAR,   LongOpt.REQUIRED_ARGUMENT, null, REMOVE),
		new LongOpt(JRUN_ROOTDIR, LongOpt.REQUIRED_ARGUMENT, null, 'j'),
		new LongOpt(SERVER_NAME, LongOpt.REQUIRED_ARGUMENT, null, 's')
	};
	

    public EarDeploy( ResourceContainer ear, String rootdir, String server, 
						boolean verbose )
    {
		this.ear = ear;
		this.rootdir = rootdir;
		this.server = server;
		this.verbose = verbose;
    }

	public static void deploy(String[] args) throws Exception
	{
		int c;
		// In the option string, v and h take no argument while j, d, r, x and s need one, so
		// --deploy and -d both yield 'd'.
		Getopt g = new Getopt(EarDeploy.class.getName(), args, "vhj:d:r:x:s:", longopts);
		String rootdir = System.getProperty("jrun.rootdir");
		String server  = System.getProperty("jrun.server.name");
		boolean verbose = false;
		Vector actions = new Vector();
		
		//---------------------------------------------------------------------------
		// Get Options
		//---------------------------------------------------------------------------
		while ((c = g.getopt()) != -1)
		{
		    switch (c)
			{
				// -d, -r and -x may repeat. Each occurrence queues an Action in command-line
				// order, and nothing runs until all options are parsed and validated. A path that
				// does not exist throws at once.
				case REDEPLOY:
				case REMOVE:
				case DEPLOY:
					File f = new File(g.getOptarg());
					Object o = null;

					if (!f.exists()) {
						throw new Exception(RB.getString(
							EarDeploy.class, "EarDeploy.EarFileNotFound", 
							g.getOptarg() ));
					}

				    // A regular file is read as an archive, a directory as an expanded EAR.
				    if (f.isFile())	{
						o = new JarResource(new LocalFile(f), true, SUFFIXES);
				    }
					else {
						o = new LocalDirectory(f);
					}

					actions.addElement( new Action( c, (ResourceNameSpace)o )); 
                    break;

                case 'j':
					rootdir = g.getOptarg();
					// ejipt.home is set again from rootdir before the actions run, so the value
					// from the last -j wins.
					System.setProperty("ejipt.home",rootdir);
                    break;
                 
                // Help prints usage and returns without running any queued action.
                case 'h':
					usage();
					return;

				case 'v':
					verbose = true;
					break;

				case 's':
					server = g.getOptarg();
					break;

				// Unrecognised options are ignored and parsing continues.
				case '?':
				default:
		    }
		}

		//---------------------------------------------------------------------------
		// Validate
		//---------------------------------------------------------------------------
		if (rootdir == null || server == null)
		{
			// Both missing values are reported before usage is printed. This path returns
			// normally, so main still exits with status 0.
			if (rootdir == null)
				System.err.println( RB.getString(EarDeploy.class, 
									"EarDeploy.MissingArg", JRUN_ROOTDIR));

			if (server == null)
				System.err.println( RB.getString(EarDeploy.class, 
									"EarDeploy.MissingArg", SERVER_NAME));

			usage();
			return;
		}

		//---------------------------------------------------------------------------
		// Now do stuff
		//---------------------------------------------------------------------------
		System.setProperty("ejipt.home",rootdir);

		// Each action gets its own EarDeploy with the shared rootdir, server and verbose settings.
		Enumeration actions_e = actions.elements();
		
		while (actions_e.hasMoreElements())
		{
			Action action = (Action) actions_e.nextElement();

			try {
				new EarDeploy( action.getEAR(), rootdir, server, verbose )
					.doEAR(action.getAction());
			}
			catch (Exception e) {
				// Rethrown, so the first failing action stops the remaining ones; earlier actions
				// are not undone.
				throw e;
			}
		}
    }

	public void doEAR(int action) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder parser = factory.newDocumentBuilder();
		// The entity resolver gets the DTD mappings from global.properties, so DTD references in
		// application.xml can be resolved through them.
		parser.setEntityResolver(new SAXReader(getDtdMappings()));
		Document doc = parser.parse( ear
				.getResource("/META-INF/application.xml").getInputStream() );
	
		// Both lookups search all descendants of the root. A missing display-name gives null,
		// which then serves as the application name.
		String displayName = getChildElementData(doc.getDocumentElement(), "display-name");
		String description = getChildElementData(doc.getDocumentElement(), "description");

		if (verbose)
			System.out.println(RB.getString(this, "EarDeploy.FoundApp", displayName,
					((description == null) ?  
						RB.getString(this, "EarDeply.NoDescription") : 
						description)));

		doModules(displayName, doc.getElementsByTagName("module"), action);
	}

	/**
	 * For REMOVE this only prints a not-supported message, and nothing is extracted or undeployed.
	 */
	public void doEJB(String app_name, ResourceContainer ejb, int action)
		throws IOException
	{
		// The EJB jar is extracted into the server's deploy directory to deploy it, not to remove it.
		if (action != REMOVE)
			prepareEJBDeploy(ejb);
		// Deploy is built with no arguments and is not given the extracted jar path here.
		Deploy deploy = new Deploy();

		switch (action)
		{
			case DEPLOY:
				if (verbose) 
				{
					System.out.println(RB.getString(
							this, "EarDeploy.DeployingEJB",
							app_name, ejb.getName()));
				}

				deploy.deployJars();
				break;

			case REDEPLOY:
				if (verbose) {
					System.out.println(RB.getString(
							this, "EarDeploy.RedeployingEJB",
							app_name, ejb.getName()));
				}

				deploy.redeployJars();
				break;

			case REMOVE:
				System.err.println(RB.getString(
						this, "EarDeploy.EJBRemoveNotSupported",
						app_name, ejb.getName()));
				break;
		}
	}

	private void doModules(String appName, NodeList modules, int action) throws Exception
	{
		if (verbose) 
		{
			System.out.println(RB.getString(this, "EarDeploy.FoundModules", appName,
				String.valueOf(modules.getLength())));
		}

		for (int i=0; i < modules.getLength(); i++)
		{
			// The first element child of each module element decides its type. Types other than
			// ejb and web are reported and skipped.
			Element module = getChildElement((Element) modules.item(i));
			String moduleType = module.getTagName();

			if (moduleType.equals("ejb"))
			{
				// The module's first child node is read as the EJB URI, taken as it stands with no
				// trimming.
				String ejbURI = module.getFirstChild().getNodeValue();
		
				doEJB(appName, container(ear.getResource(ejbURI)), action);
			}
			else if (moduleType.equals("web"))
			{
				String warURI  = getChildElementData(module, "web-uri");
				String context = getChildElementData(module, "context-root");

				// A missing web-uri or context-root throws IllegalUsageException, which main
				// answers with usage and exit status 1. Modules handled before it stay done.
				if (warURI == null)
					throw new IllegalUsageException(RB.getString(this,
								"EarDeploy.NoWebURI",appName));

				if (context == null)
					throw new IllegalUsageException(RB.getString(this,
								"EarDeploy.NoContextRoot", appName));

				doWAR(appName, container(ear.getResource(warURI)), context, action);
			}
			else
				System.err.println(RB.getString(this, "EarDeploy.ModuleNotSupported", appName, 
					moduleType));
		}
	}

	public void doWAR(String appName, ResourceContainer war, String context, int action) throws IOException
	{
		// Example: a server directory /srv/s1 and context shop give the WAR directory /srv/s1/shop
		// and the mount path /shop.
		String serverDir = String.valueOf(WarDeploy.getServerDir(rootdir, server));
		String warDir = new StringBuffer(serverDir)
							.append(File.separator).append(context).toString();

		// Stops a context-root such as ../other from placing the WAR outside the server directory.
		checkInsideDir(serverDir, warDir, context);

		WarDeploy deploy = new WarDeploy( war.getInputStream(),
					rootdir,
					warDir,
					server,
					context,
					"/" + context );

		switch (action)
		{
			case DEPLOY:
				if (verbose) {
					System.out.println(RB.getString(
							this, "EarDeploy.DeployingWAR",
							appName, war.getName(), warDir, server,
							"/" + context));
				}

				deploy.doDeploy();
				break;

			// Redeploy is a remove followed by a deploy on the same WarDeploy object.
			case REDEPLOY:
				if (verbose) {
					System.out.println(RB.getString(
							this, "EarDeploy.RemovingWAR",
							appName, war.getName(), server ));
				}
				deploy.doRemove();
				if (verbose) {
					System.out.println(RB.getString(
							this, "EarDeploy.DeployingWAR",
							appName, war.getName(), warDir, server,
							"/" + context));
				}
				deploy.doDeploy();
				break;

			case REMOVE:
				if (verbose) {
					System.out.println(RB.getString(
							this, "EarDeploy.RemovingWAR",
							appName, war.getName(), server ));
				}
				deploy.doRemove();
				break;
		}
	}

	/**
	 * In an expanded EAR a module is a plain file: its archive is read as a container.
	 */
	private static ResourceContainer container(Resource r)
	{
		return (r instanceof ResourceContainer) ? (ResourceContainer) r : new JarResource(r, true, SUFFIXES);
	}

	private static void checkInsideDir(String baseDir, String path, String name) throws IOException
	{
		// Example: base /srv/s1 and target /srv/s1/../x canonicalise to /srv/x, which lacks the
		// prefix /srv/s1/, so it throws. The trailing separator stops /srv/s10 from passing as
		// inside /srv/s1. A target equal to the base is allowed.
		String base = new File(baseDir).getCanonicalPath();
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		String target = new File(path).getCanonicalPath();

		if (! target.equals(base) && ! target.startsWith(basePrefix))
			throw new IOException("Context root outside server directory: " + name);
	}

	private void extractEJBJar(ResourceContainer jar, String target) throws IOException
	{
		File file = new File(target);
		// The server's deploy directory is made on first use.
		file.getParentFile().mkdirs();
		LocalFile local = new LocalFile(file);
		// Precondition: the EJB container must be a JarResource, or the cast throws
		// ClassCastException.
		ResourceUtils.copy(((JarResource)jar).getJarResource(), local);
	}

	/**
	 * Returns the first child node that is an Element, skipping text and comments, or null when
	 * there is none.
	 */
	private Element getChildElement(Element el)
	{
		NodeList children = el.getChildNodes();
		Element retval = null;

		for (int i=0; i < children.getLength(); i++)
		{
			Node child = children.item(i);

			if (child instanceof Element)
			{
				retval = (Element) child;
				break;
			}
		}

		return retval;
	}

	private String getChildElementData(Element el, String childName)
	{
		NodeList list = el.getElementsByTagName(childName);
		
		if (list.getLength() == 0)
			return null;

		// Takes the first match in document order and reads only its first child node's value.
		return list.item(0).getFirstChild().getNodeValue();
	}


	private Properties getDtdMappings()
	{
		// Any failure to read or expand global.properties is swallowed, leaving an empty mapping
		// set. Example: the key webapp.dtd-mapping.X with value Y becomes the mapping X to Y.
		Properties dtdMappings = new Properties();
		// The rootdir field holds the -j option, or else the jrun.rootdir system property.
		String rootdir = this.rootdir;
		OrderedProperties globalProps = new OrderedProperties();
		FileInputStream in = null;

		try
		{
			in = new FileInputStream(rootdir + "/lib/global.properties");
			globalProps.load(in);
			// make the root directory available for variable expansion
			globalProps.put("jrun.rootdir", rootdir);
			// expand variables
			PropertiesUtil.expandVariables(globalProps);
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e) {}

			}
		}

		// Only keys with this prefix become DTD mappings, stored with the prefix cut off.
		String PREFIX = "webapp.dtd-mapping.";
		String key;
		Enumeration e = globalProps.keys();

		while (e.hasMoreElements())
		{
			key = (String) e.nextElement();

			if (key.startsWith(PREFIX))
				dtdMappings.put(key.substring(PREFIX.length()), globalProps.getProperty(key));
		}

		return dtdMappings;
	}
	
	/**
	 * Exit status is 0 on normal return, including after usage or validation messages, and 1 after
	 * any exception.
	 */
	public static void main(String[] args)
	{
		try {
			deploy(args);
			System.exit(0);
		}
		catch(IllegalUsageException e) {
			usage();
			System.exit(1);
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private void prepareEJBDeploy(ResourceContainer ejb) throws IOException
	{
		// The target is <server dir>/deploy/<EJB name>; extractEJBJar creates the parent directory
		// if needed.
		StringBuffer b = new StringBuffer(String.valueOf(WarDeploy.getServerDir(rootdir, server)));
		b.append(File.separatorChar).append("deploy").append(File.separatorChar).append(ejb.getName());
		extractEJBJar(ejb, b.toString());
	}

	public static void usage()
	{
		// The option list here does not include every validation rule: -j and -s may be omitted
		// only when their system properties are set.
		System.out.println	( "java cydarex.jrun.tools.EarDeploy [options] [arguments]");
		System.out	.println( "\t options: -v -h");
		System.out	.println( "\t\t -h                           Print this usage summary");
		System.out	.println( "\t\t -v                           Verbose mode");
		System.out	.println();
		System.out	.println( "\t arguments:");
		System.out	.println( "\t\t -d, --deploy        deploy app.");
		System.out	.println( "\t\t -r, --redeploy      redeploy app.");
		System.out	.println( "\t\t -x, --remove        remove app.");
		System.out	.println( "\t\t -j, --rootdir       directory where jrun is installed");
		System.out	.println( "\t\t -s, --server        name of server to deploy to");
	}
}
