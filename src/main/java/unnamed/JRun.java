package unnamed;

import cydarex.jrun.DefaultLogger;
import cydarex.jrun.JRunExitHandler;
import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.Service;
import cydarex.jrun.ServiceConfig;
import cydarex.jrun.control.ControlService;
import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.resource.LocalFileSystem;
import cydarex.jrun.resource.ResourceNameSpace;
import cydarex.jrun.servlet.BootContext;
import cydarex.jrun.servlet.JvmContext;
import cydarex.jrun.util.RB;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletException;

/**
 * Command-line entry point for a JRun server running within a given installation directory.
 */
public class JRun implements JRunExitHandler {

	/**
	 * Process exit statuses passed to exit().
	 */
	public static final int RESTART_EXIT = 5;
	public static final int FATAL_ERROR_EXIT = 6;
	public static final int STATUS_RUNNING_EXIT = 7;
	public static final int STATUS_NOT_RUNNING_EXIT = 8;
	private static JvmContext jrun;
	/**
	 * exit() does nothing while this is null, so setExitHandler(null) keeps exit() from ending the
	 * JVM.
	 */
	private static JRunExitHandler exitHandler = new JRun();

	private static boolean containsArg(String arg, String[] args) {
		for(int i=0; i < args.length; i++) {
			if (args[i].equals(arg)){
				return true;
			}
		}
		return false;
	}

	public static void exit(int code) {
		if (exitHandler != null) {
			exitHandler.exitJRun(code);
		}
	}

	public void exitJRun(int code) {
		Logger logger = LogManager.getLogger();
		if (logger.isDebugEnabled()) {
			logger.logDebug(RB.getString(JRun.class, "ExitCode", Integer.valueOf(code)));
		}
		System.exit(code);
	}

	private static String findJRunRoot(ServiceConfig localConfig) throws IOException {
		// The init parameter is checked first, then the system property, and last the parent of
		// the working directory.
		String rootDir = localConfig.getInitParameter("jrun.rootdir");
		if (rootDir == null) {
			rootDir = System.getProperty("jrun.rootdir");
		}
		if (rootDir == null) {
			rootDir = new File("..").getCanonicalPath();
		}
		return rootDir;
	}


	public static void main(String[] args) throws IOException {
		Object owner = null;
		// jrun: URLs, which name resources in the global name space, are served by cydarex.jrun.Handler.
		String handlers = System.getProperty("java.protocol.handler.pkgs", "");
		if (handlers.indexOf("cydarex") == -1)
			System.setProperty("java.protocol.handler.pkgs", handlers.length() == 0 ? "cydarex" : handlers + "|cydarex");
		try {
			int firstArg = 0;
			// No arguments act like a single ".", which means start the instance in the working
			// directory.
			if (args.length == 0) {
				args = new String[1];
				args[0] = ".";
			}

			// Extract any command. Default is 'start':
			String command;
			// The first argument is a command only when it begins with "-", e.g. "-stop default"
			// gives command "stop" and location "default".
			if (args.length > 0 && args[firstArg].startsWith("-")) {
				command = args[firstArg++].substring(1);
			} else {
				command = "start";
			}

			// If no location argument is given, then assume current directory is
			// JRun location:
			if (firstArg >= args.length) {
				// A lone command such as "-stop" becomes {"-stop", "."}, with the location at
				// index 1.
				String newArgs[] = new String[2];
				newArgs[0] = args[0];
				newArgs[1] = ".";
				args = newArgs;
				firstArg = 1;
			}

			// Get the next argument, which may be a real file (directory) or
			// just a JRun instance name, e.g. 'default':
			String jrunFileName = (new File(args[firstArg])).getCanonicalPath();
			String serverName = jrunFileName;
			// The server name is the last path component, e.g. ".../servers/default" gives
			// "default".
			int cut = serverName.lastIndexOf(File.separatorChar);
			if (cut != -1)
				serverName = serverName.substring(cut + 1);

			// Create the configuration for this instance:
			ServiceConfig config = new ServiceConfig(null, serverName, args);
			config.put("jrun.server.rootdir", jrunFileName);
			String localPropertiesName = jrunFileName + File.separator + "local.properties";
			ServiceConfig localConfig = new ServiceConfig(config, localPropertiesName);

			// Expand this now, before the jrun.rootdir is set.
			localConfig.expandVariables();

			// Ask the config to find the jrun root directory.
			String jrunRootDir = findJRunRoot(localConfig);

			localConfig.put("jrun.rootdir", jrunRootDir);

			BootContext bootContext = new BootContext(jrunRootDir);
			config.setServletContext(bootContext);
			localConfig.setServletContext(bootContext);

			// Expand this again, since it may have relative paths
			// which are now fully qualified.
			localConfig.expandVariables();

            // Now that all the variables are expanded, now we can
            // check if debug or not, and change the config to add
            // debug service to the JRun service list.
            if (containsArg("-debug", args)) {
                // "-debug" is matched anywhere in args, but as the first argument it is taken as
                // the command instead.
                String servicesList = localConfig.getProperty("webapp.services");
                StringTokenizer tokens = new StringTokenizer(servicesList, ",");
                boolean debugInList = false;
                while (tokens.hasMoreTokens()) {
                    if (tokens.nextToken().equals("debug"))
                        debugInList = true;
                }
                if (!debugInList)
                    servicesList = "debug," + servicesList;
                localConfig.setProperty("webapp.services", servicesList);
            }

			// A log level in the command-line config wins over local.properties, and only the
			// local.properties one is copied into the boot context.
			String loglevel = config.getInitParameter("logging.loglevel");
			if (loglevel == null) {
				loglevel = localConfig.getInitParameter("logging.loglevel");
				if (loglevel != null) {
					bootContext.putProperty("logging.loglevel", loglevel);
					LogManager.setDefaultLogger(new DefaultLogger(loglevel));
				}
			} else {
				LogManager.setDefaultLogger(new DefaultLogger(loglevel));
			}

			Logger logger = LogManager.getLogger();
			logger.logDebug(RB.getString(owner, "JRunClasspath",  System.getProperty("java.class.path")));

			if (logger.isDebugEnabled()) {
				// log system properties and command line args:
				for (int i = 0; i < args.length; i++)
					logger.logDebug("Command line arg[" + i + "]:" + args[i]);
				Properties props = System.getProperties();
				for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
					String name = (String) e.nextElement();
					logger.logDebug("System property: " + name + "=" + System.getProperty(name));
				}
			}
			// The local file system resource name space:
			if ("start".equalsIgnoreCase(command)) {
				ResourceNameSpace localfs = new LocalFileSystem();
				GlobalNameSpace.getNameSpace().bindName("/localfs", localfs);
				GlobalNameSpace.getNameSpace().bindName("/system/properties", System.getProperties());

				// Create a jvm context and services that it starts
				jrun = new JvmContext();
				LogManager.setService(jrun);
				jrun.init(localConfig);

				// Bind JRun.rootdir to root name space. This will allow files under this directory to be looked up as
				// resources:
				GlobalNameSpace.getNameSpace().bindName("/jrun-files", localfs.resolveName(jrunRootDir));

				String debug = System.getProperty("debug");
				// Any case of "true" opens the console, and a console that fails to load is logged
				// without stopping startup.
				if ((debug != null) && (debug.toLowerCase().equals("true"))) {
					// Start the server console.
					try {
						Frame console = (Frame) Class.forName("cydarex.jrun.test.JRunConsole").newInstance();
						console.setVisible(true);
					} catch (Exception e1) {
						// just log and continue.
						jrun.getLogger().logError(RB.getString(owner, "ServerConsoleNotLoaded"), e1);
					}
				}
			} else if ("stop".equalsIgnoreCase(command)) {
				ControlService controlService = new ControlService();
				controlService.stop(localConfig);

			} else if ("restart".equalsIgnoreCase(command)) {
				ControlService controlService = new ControlService();
				controlService.restart(localConfig);

			} else if ("status".equalsIgnoreCase(command)) {
				ControlService controlService = new ControlService();
				if (controlService.status(localConfig)) {
					// The status command reports through the exit code: 7 if the server is
					// running, 8 if not.
					exit(STATUS_RUNNING_EXIT);
				} else {
					exit(STATUS_NOT_RUNNING_EXIT);
				}
			} else if ("version".equalsIgnoreCase(command)) {
				RB rb = new RB("cydarex/jrun/resource");
				System.out.println(rb.getString("JRun.Product"));
				return;
			} else if ("build".equalsIgnoreCase(command)) {
				RB rb = new RB("cydarex/jrun/resource");
				System.out.println(rb.getString("JRun.Product") + " " + localConfig.getInitParameter("jrun.version"));
				return;
			} else {
				logger.logError(RB.getString(owner, "InvalidCommand", command));
				return;
			}

		} catch (ServletException e) {
			// The root cause is reported when there is one, so the log shows the underlying error
			// and not the wrapper.
			Throwable cause = e.getRootCause();
			if (cause == null) {
				cause = e;
			}
			punt(jrun, cause);
			tearDown(jrun);
			exit(FATAL_ERROR_EXIT);

		} catch (NoClassDefFoundError e) {
			// Printing the classpath helps find the missing class, and no teardown is attempted
			// here.
			System.err.println(RB.getString(owner, "JRun.NoClassDefFoundError"));
			System.err.println(RB.getString(owner, "JRun.CurrentClasspath") + System.getProperty("java.class.path"));
			e.printStackTrace();
			exit(FATAL_ERROR_EXIT);

		} catch (NoSuchMethodError e) {
			System.err.println(RB.getString(owner, "JRun.NoSuchMethodError"));
			System.err.println(RB.getString(owner, "JRun.CurrentClasspath") + System.getProperty("java.class.path"));
			e.printStackTrace();
			exit(FATAL_ERROR_EXIT);

		} catch(Throwable e) {
			punt(jrun, e);
			tearDown(jrun);
			exit(FATAL_ERROR_EXIT);
		}
	}

	private static void punt(JvmContext jrun, Throwable e) {
		Object owner = null;
		if (jrun != null) {
			Logger logger = jrun.getLogger();
			if (logger != null) {
				logger.logError(RB.getString(owner, "Aborting"), e);
				logger.flush();
			} else {
				// This clears only the parameter, which sends the trace to stderr; the static
				// field is unchanged.
				jrun = null;
			}
		}
		if (jrun == null) {
			e.printStackTrace();
		}
	}

	public static void restart() {
		// jrun is set only by the "start" command, so restart fails when the server was not
		// started in this JVM.
		if (jrun == null) {
			throw new IllegalStateException();
		}
		jrun.destroy();
		exit(RESTART_EXIT);
	}

	public static void setExitHandler(JRunExitHandler exitHandler) {
		JRun.exitHandler = exitHandler;
	}

	private static void tearDown(Service jrun) {
		// jrun is null when failure came before or outside the "start" command.
		if (jrun != null) {
			jrun.destroy();
		}
	}
}
