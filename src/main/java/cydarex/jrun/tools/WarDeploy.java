package cydarex.jrun.tools;

import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.PropertiesUtil;
import cydarex.jrun.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Deploys a web application. This class can be used as a stand-alone tool for
 * copying a .war file into JRun or programmatically via
 * <code>deploy(Properties)</code>, <code>remove(Properties)</code> and
 * <code>redeploy(Properties)</code>.
 */
public class WarDeploy {

	// properties (both command line and in a config file)
	public static final String WAR_PATH = "deploy.war.path";
    /**
     * Keys accepted both on the command line and in a -config file. The JRun root key is also
     * looked up as a system property when it is not given in the settings.
     */
    public static final String SERVER_NAME = "deploy.server.name";
    public static final String WEBAPP_NAME = "deploy.webapp.name";
	public static final String CONTEXT_PATH = "deploy.context.path";
	public static final String WEBAPP_ROOTDIR = "deploy.webapp.rootdir";
    public static final String JRUN_ROOTDIR = "deploy.jrun.rootdir";

    // localized messages
	private static RB rb = new RB("cydarex/jrun/tools/resource");

    /**
     * Accepted first command-line arguments. parseArgs rejects anything else.
     */
    private static final String[] ACTIONS = { "-deploy", "-remove", "-redeploy" };

    // Web archive to be expanded into web application
    WarContent _war;

    // Directory into which web archive should be expanded
    private File _deployDir;

    // "local.properties" file to be updated; this maps virtual path to
    // deploy directory
    private File _serverPropsFile;

    // internal name of webapp
    private String _webappName;

    // external name of webapp
	private String _contextPath;

	/**
	 * Used by the static entry points. The fields stay null until loadDeployProperties or
	 * loadRemoveProperties fills them, so doDeploy and doRemove must only run after one of those.
	 */
	private WarDeploy() {
	}

	/**
     * Constructs an instance of WebDeploy that will deploy the supplied war
     * file into the specified webapp directory and update the webapp mapping in
     * the server's local.properties file in order to activate the web
     * application at the specified context root.
	 * 
	 * @param war
	 *            An InputStream pointing to a web archive file
	 * @param jrunRootDir
	 *            JRun's root directory
	 * @param webAppRootDir
	 *            directory into which war file should be expanded
	 * @param serverName
	 *            name of server on which web app is to be deployed; will be
	 *            used to determine location of server's local.properties file
	 * @param webAppName
	 *            internal name of the web application
	 * @param contextRoot
     *            external name of the web application
	 */
	WarDeploy(InputStream war, String jrunRootDir, String webAppRootDir, String serverName,
            String webAppName, String contextRoot) throws IOException {
        // the supplied InputStream is for a war file
		_war = new WarFile(war, new File(webAppRootDir));
        // The WarFile above only stores the File, so creating the directory after it is harmless
        // because nothing is expanded until deploy().
        _deployDir = prepareDeployDir(webAppRootDir);
		_serverPropsFile = getServerPropsFile(jrunRootDir, serverName);
		_webappName = webAppName;
		_contextPath = contextRoot;
	}

	/**
     * Stream-based deployment entry point; currently performs no action.
	 * 
	 * @param war
	 *            An InputStream pointing to a web archive file
	 * @param jrunRootDir
	 *            JRun's root directory
	 * @param webAppRootDir
	 *            directory into which war file should be expanded
	 * @param serverName
	 *            name of server on which web app is to be deployed
	 * @param webAppName
	 *            internal name of the web application
	 * @param contextRoot
     *            external name of the web application
	 */
	public static void deploy(InputStream war, String jrunRootDir,
            String webAppRootDir, String serverName, String webAppName,
			String contextRoot) throws IOException {
    }

    /**
     * Expects deploy.war.path, deploy.server.name, deploy.jrun.rootdir (or the system property of
     * the same name), deploy.webapp.rootdir and deploy.context.path. deploy.webapp.name is read as
     * given.
     */
    public static void deploy(Properties deploySettings) throws IOException {
        (new WarDeploy()).doDeploy(deploySettings);
    }

    /**
     * Registers the webapp in local.properties and expands the war. The file is read fully,
     * changed in memory, and rewritten only after the expansion succeeds, so a duplicate name or a
     * failed expansion leaves it unchanged.
     */
    void doDeploy() throws IOException {
        Reader in =
                new FileReader(_serverPropsFile);
        OrderedProperties serverProps = new OrderedProperties();
        try {
            serverProps.load(in);
        } finally {
            in.close();
        }
        String webapps = serverProps.getProperty("servlet.webapps");
        if (webapps == null) {
            webapps = "";
        }
        // Entries are compared after trimming, so "a, shop" already contains "shop". The duplicate
        // check throws before anything is modified.
        StringTokenizer tokens = new StringTokenizer(webapps, ",");
        while (tokens.hasMoreTokens()) {
            if (tokens.nextToken().trim().equals(_webappName)) {
                throw new IllegalArgumentException(
                        RB.getString(this, "WarDeploy.WebappAlreadyExists", _webappName));
            }
        }
        // A missing or blank list gets the name alone, so no leading comma appears. For example ""
        // becomes "shop", and "a,b" becomes "a,b,shop".
        if (webapps.trim().equals("")) {
            serverProps.setProperty("servlet.webapps", _webappName);
        } else {
            serverProps.setProperty("servlet.webapps", webapps + "," + _webappName);
        }
        serverProps.setProperty(_webappName + ".rootdir", _deployDir
                .getCanonicalPath());
        // Written literally, braces included; nothing here expands it.
        serverProps.setProperty(_webappName + ".class",
                "{webapp.service-class}");
        // Context "/shop" gives the key "webapp.mapping./shop". Any earlier mapping for the same
        // context path is replaced by this webapp.
        serverProps.setProperty("webapp.mapping." + _contextPath, _webappName);
        _war.deploy();
        // FileWriter truncates the file, so this must stay the last step after every in-memory
        // change is done.
        PrintWriter out =
                new PrintWriter(
                        new FileWriter(_serverPropsFile));
        try {
            serverProps.store(out);
        } finally {
            out.close();
        }
    }
    
    private void doDeploy(Properties deploySettings) throws IOException {
		loadDeployProperties(deploySettings);
        doDeploy();
    }

    /**
     * Drops the webapp from the list and removes its rootdir, class and mapping keys, then
     * rewrites local.properties. The war and context path settings are not used.
     */
    void doRemove() throws IOException {
        Reader in =
            new FileReader(_serverPropsFile);
        OrderedProperties serverProps = new OrderedProperties();
        try {
            serverProps.load(in);
        } finally {
            in.close();
        }
        String webapps = serverProps.getProperty("servlet.webapps", "");
        StringTokenizer tokens = new StringTokenizer(webapps, ",");
        String newWebapps = "";
        // Surviving entries are trimmed, so "a, shop ,b" becomes "a,b".
        while (tokens.hasMoreTokens()) {
            String webappName = tokens.nextToken().trim();
            if (!webappName.equals(_webappName)) {
                newWebapps += webappName + ",";
            }
        }
        // Each kept entry was appended with a comma, so only the final one is removed. An empty
        // result stays "".
        if (newWebapps.endsWith(",")) {
            newWebapps = newWebapps.substring(0, newWebapps.length() - 1);
        }
        if (newWebapps == null) {
            newWebapps = "";
        }
        serverProps.setProperty("servlet.webapps", newWebapps);
        serverProps.remove(_webappName + ".rootdir");
        serverProps.remove(_webappName + ".class");

        // remove all mappings associated to the webapp
        for (Enumeration en = serverProps.getProperties("webapp.mapping.*").propertyNames(); en.hasMoreElements();) {
            String key = (String)en.nextElement();
            if (serverProps.getProperty(key).equals(_webappName)) {
                serverProps.remove(key);
            }
        }
        // write out the server props
        PrintWriter out =
            new PrintWriter(new FileWriter(_serverPropsFile));
        try {
            serverProps.store(out);
        } finally {
            out.close();
        }
    }

    private void doRemove(Properties removeSettings) throws IOException {
        loadRemoveProperties(removeSettings);
        doRemove();
    }

    /**
     * Maps a server name to its directory via <jrunRootDir>/lib/jvms.properties. Returns null when
     * the name is not listed there, and throws IllegalArgumentException when that file does not
     * exist.
     */
    static String getServerDir(String jrunRootDir, String serverName) throws IOException {
        File jvmPropsFile =
                new File(jrunRootDir + File.separator + "lib" + File.separator
                        + "jvms.properties");
        if (!jvmPropsFile.exists()) {
            throw new IllegalArgumentException(RB.getString(
                WarDeploy.class,
                    "WarDeploy.MissingJRunJVMS",
                    jvmPropsFile.getAbsolutePath()));
        }
        Properties jvmProps = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(jvmPropsFile);
            jvmProps.load(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return jvmProps.getProperty(serverName);
    }

    /**
     * Returns <serverDir>/local.properties. An unknown server or a missing file throws
     * IllegalArgumentException, so callers never receive a path that did not exist at lookup time.
     */
    static File getServerPropsFile(String jrunRootDir, String serverName) throws IOException {
        String serverDir = getServerDir(jrunRootDir, serverName);
        if (serverDir == null) {
            throw new IllegalArgumentException(RB.getString(
                WarDeploy.class, "WarDeploy.NoSuchServer", serverName));
        }
        File serverPropsFile =
            new File(serverDir + File.separator + "local.properties");
        if (!serverPropsFile.exists()) {
            throw new IllegalArgumentException(RB.getString(
                WarDeploy.class,
                "WarDeploy.MissingServerProps",
                serverPropsFile.getAbsolutePath()));
        }
        return serverPropsFile;
    }

    /**
     * Fills every field doDeploy needs. Each missing required setting throws
     * IllegalArgumentException naming the key.
     */
    private void loadDeployProperties(Properties deploySettings)
        throws IOException {
        String warPathName = deploySettings.getProperty(WAR_PATH);
        if (warPathName == null) {
            throw new IllegalArgumentException(RB.getString(this,
                "WarDeploy.MissingRequiredProperty", WAR_PATH));
        }
        File warPath = new File(warPathName);
        // The path may be a war file or an exploded directory; the check at the end of this method
        // decides which.
        if (!warPath.exists()) {
            throw new IllegalArgumentException(RB.getString(this,
                "WarDeploy.NoSuchWarPath", warPathName));
        }
        // determine the location of the "local.properties" file
        String serverName = deploySettings.getProperty(SERVER_NAME);
        if (serverName == null) {
            throw new IllegalArgumentException(RB.getString(this,
                "WarDeploy.MissingRequiredProperty", SERVER_NAME));
        }
        String jrunRootDir =
            deploySettings.getProperty(JRUN_ROOTDIR);
        // The settings take precedence over the system property.
        if (jrunRootDir == null) {
            jrunRootDir = System.getProperty(JRUN_ROOTDIR);
        }
        if (jrunRootDir == null) {
            throw new IllegalArgumentException(RB.getString(this,
                "WarDeploy.MissingRequiredProperty", JRUN_ROOTDIR));
        }
        _serverPropsFile = getServerPropsFile(jrunRootDir, serverName);
        // get the webapp name
        _webappName = deploySettings.getProperty(WEBAPP_NAME);
        // these are required properties
        String webAppDirName = deploySettings.getProperty(WEBAPP_ROOTDIR);
        if (webAppDirName == null) {
            throw new IllegalArgumentException(RB.getString(this,
                "WarDeploy.MissingRequiredProperty", WEBAPP_ROOTDIR));
        }
        // Runs before the context path check, so a missing context path can still leave a newly
        // created deploy directory behind.
        _deployDir = prepareDeployDir(webAppDirName);
        // the war path must be represented as a WarContent
        if (warPath.isFile()) {
            // this is a war 
            _war = new WarFile(warPath, _deployDir);
        } else {
            // this is an exploded war archive
            _war = new WarDirectory(warPath, _deployDir);
        }
        _contextPath = deploySettings.getProperty(CONTEXT_PATH);
        if (_contextPath == null) {
            throw new IllegalArgumentException(RB.getString(this,
                "WarDeploy.MissingRequiredProperty", CONTEXT_PATH));
        }
    }

    /**
     * Removal only needs the server's local.properties and the webapp name.
     */
    private void loadRemoveProperties(Properties deploySettings)
        throws IOException {
        // determine the location of the "local.properties" file
        String serverName = deploySettings.getProperty(SERVER_NAME);
        if (serverName == null) {
            throw new IllegalArgumentException(RB.getString(this,
                "WarDeploy.MissingRequiredProperty", SERVER_NAME));
        }
        String jrunRootDir =
            deploySettings.getProperty(JRUN_ROOTDIR);
        if (jrunRootDir == null) {
            jrunRootDir = System.getProperty(JRUN_ROOTDIR);
        }
        if (jrunRootDir == null) {
            throw new IllegalArgumentException(RB.getString(this,
                "WarDeploy.MissingRequiredProperty", JRUN_ROOTDIR));
        }
        _serverPropsFile = getServerPropsFile(jrunRootDir, serverName);
        // get the webapp name
        _webappName = deploySettings.getProperty(WEBAPP_NAME);
    }

	/**
	 * A main method for invoking WarDeploy from the command line.
	 */
	public static void main(String[] args) {
        try {
            Properties argsProps = parseArgs(args);
			
            // parseArgs has already rejected unknown actions. Only IOException is caught here;
            // IllegalArgumentException from validation leaves main uncaught.
            if (args[0].equals("-deploy")) {
                deploy(argsProps);
            } else if (args[0].equals("-remove")) {
                remove(argsProps);
            } else if (args[0].equals("-redeploy")) {
                redeploy(argsProps);
            }
        } catch (IOException ioExc) {
			ioExc.printStackTrace();
		}
	}
	
	private static Properties parseArgs(String[] args) {
        OrderedProperties argsProps = new OrderedProperties();
        OrderedProperties configProps = new OrderedProperties();
		// first, confirm that the first argument is valid
        if (args.length == 0 || !args[0].equals("-deploy") && !args[0].equals("-remove")) {
            boolean found = false;
            for (int i = 0; i < ACTIONS.length && !found && args.length > 0; i++) {
                if (args[0].equals(ACTIONS[i])) {
                    found = true;
                }
            }
            if (!found) {
            	throw new IllegalArgumentException(rb.getString("WarDeploy.BadFirstArg", args.length == 0 ? "" : args[0]));
            }
		}
		// all other arguments should be of the form <property-name>=<property-value> 
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
			int eqIndex = arg.indexOf("=");
			if (eqIndex == -1) {
				throw new IllegalArgumentException(rb.getString("WarDeploy.BadCommandLineArg", arg));
			} 
            // The split is at the first '=', so values may contain '='. "deploy.context.path=/a=b"
            // gives the value "/a=b".
            String prop = arg.substring(0, eqIndex);
			String val = arg.substring(eqIndex + 1);
            if (prop.equals("-config")) {
                // was the config option used?
				// if so, then confirm that the filename is valid
                File configFile = new File(val);
                // A missing file or a directory is rejected before any read is attempted.
                if (!configFile.exists() || !configFile.isFile()) {
                    throw new IllegalArgumentException(rb.getString("WarDeploy.BadConfigArg", arg));
                }
				// load the settings from the config file
				try {
                    Reader configReader = new FileReader(configFile);
                    configProps.load(configReader);
                    configReader.close();
				} catch (IOException ioExc) {
					throw new IllegalArgumentException(rb.getString("WarDeploy.BadConfigFile", arg));
				}
            } else {
                argsProps.setProperty(prop, val);
            }
        }
        // some of the settings in the config file could also be set on the
        // command line (in which case they should take precedence)
        configProps.setProperties(argsProps);
        PropertiesUtil.expandVariables(configProps);
        return configProps;
	}

    /**
     * Creates the directory and any missing parents. An existing path is returned as is, whatever
     * it already contains.
     */
    private static File prepareDeployDir(String webAppRootDir) throws IOException {
        File webAppDir = new File(webAppRootDir);
        if (!webAppDir.exists()) {
            if (!webAppDir.mkdirs()) {
                throw new IOException(RB.getString(
                    WarDeploy.class,
                        "WarDeploy.UnableToCreateDeployDir",
                    webAppDir.getAbsolutePath()));
            }
        }
        return webAppDir;
    }
    
    /**
     * Redeploys the web application described by <code>webAppProps</code> by
     * first removing it and then deploying it again.
     */
    public static void redeploy(Properties webAppProps) throws IOException {
        // Removal runs first so that doDeploy's duplicate-name check passes. A fresh instance
        // keeps no field set by the removal.
        WarDeploy wd = new WarDeploy();
        wd.doRemove(webAppProps);
        wd = new WarDeploy();
        wd.doDeploy(webAppProps);
    }

    public static void remove(Properties webAppProps) throws IOException {
        WarDeploy wd = new WarDeploy();
        wd.doRemove(webAppProps);
    }
}
