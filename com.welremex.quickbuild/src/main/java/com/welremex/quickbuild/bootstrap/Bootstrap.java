/*
 * Prepares the JVM for a QuickBuild node and then starts an OSGi framework, which it loads through
 * its own class loaders and drives by reflection. main picks one of three paths. "stop" shuts the
 * framework down. A maintenance command runs init and then boot with a BootAction, waits for that
 * action, prints any version it got and exits. Any other argument runs a normal start, which
 * registers a shutdown hook. init must run before boot: it sets installDir, system properties,
 * serverUrl (null means server mode) and the tokens, and on an agent it loops until the server
 * accepts the connection. Most state sits in public static fields set by these two methods.
 */
package com.welremex.quickbuild.bootstrap;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.AuthenticationException;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.RemotingProxyFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Handler;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.FileWatchdog;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.tanukisoftware.wrapper.WrapperManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("restriction")
public class Bootstrap {
	private static final Logger logger = LoggerFactory.getLogger(Bootstrap.class);
	
	// constants with suffix PROPNAME are name of properties that appears in conf/node.properties file
	public static final String SERVER_URL_PROPNAME = "serverUrl"; 
	
	public static final String BINDADDRESS_PROPNAME = "bindAddress";
	
	public static final String IP_PROPNAME = "ip";
	
	public static final String PORT_PROPNAME = "port";
	
	public static final String SSLPORT_PROPNAME = "sslPort";
	
	public static final String KEYSTORE_PROPNAME = "keystore";
	
	public static final String KEYSTOREPASS_PROPNAME = "keystorePassword";
	
	public static final String PRIVATEKEYPASS_PROPNAME = "privateKeyPassword";

	public static final String TOKEN_PROPNAME = "token";
	
	public static final String AGENT_UPDATE_SERVLET_PATH = "/agent_update";
	
	public static final int BUFFER_SIZE = 64*1024;
	
	public static final int NET_CONNECT_TIMEOUT = 120;
	
	public static final int NET_READ_TIMEOUT = 300;
	
	public static final String BACKUP_DATETIME_FORMAT = "yyyy.MM.dd_HH.mm.ss";
	
	/**
	 * Starting value of heartbeatInterval, in seconds, because init multiplies it by 1000 before
	 * sleeping.
	 */
	public static final int MIN_HEARTBEAT_INTERVAL = 2;
	
	public static final DateTimeFormatter LOG_DATETIME_FORMATTER = 
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss,SSS");

	public static String docroot;
	
	public static Date releaseDate;
	
	public static String buildVersion;
	
	/**
	 * After init this is null on a server, which is what isServer tests. On an agent it holds the
	 * configured URL with surrounding blanks and trailing slashes or backslashes removed.
	 */
	public static String serverUrl = null;
	
	/**
	 * An agent takes this from the server's connect result; a server uses its local host address.
	 */
	public static volatile String nodeIp = null;
	
	/**
	 * Computed only by init(true). Maintenance commands leave it at 0, and 0 is also what would be
	 * sent to the server.
	 */
	public static long benchmark;

	/**
	 * An agent receives this from the server when it connects; a server makes a fresh random UUID
	 * on every init.
	 */
	public static volatile String serverToken = null;
	
	/**
	 * The token property from node.properties. When it contains ':' it is rewritten to
	 * "name:hash", and that colon is what marks a user agent rather than a build agent.
	 */
	private static String agentToken = null;
	
	/**
	 * Null for a normal start; set by boot to the action given for a maintenance command.
	 */
	public static BootAction bootAction = null;
	
	public static File installDir = null;
	
	/** Root path of the boot reference */  
	public static File bootDir = null;
	
	/**
	 * Set only by findInstallDir, when the bootstrap project sits beside the working directory. It
	 * makes boot prefer workspace bundles and pass dev arguments to the framework.
	 */
	public static File devDir = null;	
	
	/**
	 * Seconds to sleep between connection attempts in init. It is replaced by the connect result,
	 * or by the payload of an AccessDeniedException.
	 */
	public static int heartbeatInterval = MIN_HEARTBEAT_INTERVAL;
	
	/**
	 * Main class of the OSGi framework. It is loaded with a dedicated class loader, 
	 * so it is accessed through reflection.   
	 */
	private static Class<?> frameworkClass;
	
	public static void main(String[] args) throws Throwable {
		// Calls shutdown, which does something only if this JVM has already started the framework.
		if (args.length >=1 && args[0].equals("stop"))
			shutdown();
		else if (args.length >= 1 && Arrays.asList("export", "import", "migrate", "clean", "check_db_version", 
				"check_app_version").contains(args[0])) {
			// Upgrade runs these in child JVMs: boot the installation given (else this one) with the matching
			// action; the versions go to standard output, where Upgrade reads them. The installation given is the
			// one run, with its libraries and its database (the embedded one lies under it).
			final String command = args[0];
			// None of these commands is "start", so init skips the benchmark.
			init(command);
			// The second argument replaces installDir only after init. Temp, log and node settings
			// therefore come from the running installation, while boot loads bundles from the
			// given one.
			if (args.length >= 2)
				installDir = new File(args[1]).getCanonicalFile();
			// Null when no third argument is given; the action passes it on as is.
			final File dataDir = args.length >= 3? new File(args[2]): null;
			// A final holder the anonymous action can fill: getVersion puts the app version at
			// index 0 and the db version at index 1.
			final String[] versions = new String[2];
			try {
				// boot returns only after the action has notified it, the framework has been shut
				// down and any exception the action recorded has been rethrown.
				boot(installDir, new BootAction() {
					
					@Override
					public void execute(BootActionSupport support) {
						if (command.equals("export"))
							support.exportData(dataDir);
						else if (command.equals("import"))
							support.importData(dataDir);
						else if (command.equals("migrate"))
							support.migrateData(dataDir);
						else if (command.equals("clean"))
							support.clearDatabase();
						else
							support.getVersion(versions);
					}
					
				});
			} catch (Throwable e) {
				logger.error("Error running command '" + command + "'.", e);
				// Exit code 1 tells the calling process the command failed.
				System.exit(1);
			}
			// The db version is printed only when it is non-null, but the app version is printed
			// even when it is null.
			if (command.equals("check_db_version") && versions[1] != null)
				System.out.println("db version: " + versions[1]);
			else if (command.equals("check_app_version"))
				System.out.println("app version: " + versions[0]);
			// System.exit ends the JVM even if framework threads are still running.
			System.exit(0);
		} else {
			init(true);
			// Run with plain java (no service wrapper), a stop request reaches this JVM as a signal.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						shutdown();
					} catch (Throwable e) {
						logger.error("Error stopping QuickBuild.", e);
					}
				}
			});
			// With a null action, boot returns as soon as the framework's startup call returns.
			boot(installDir, null);
		}
	}
	
	/**
	 * Shuts down the OSGi framework if it has been started.
	 * 
	 * @throws Exception
	 */
	public static void shutdown() throws Exception {
		// The field is null before boot loads the class and again after a shutdown, so repeated
		// calls do nothing.
		if (frameworkClass != null) {
			// The framework class lives in a separate class loader, so its static shutdown is
			// reached by reflection.
			frameworkClass.getMethod("shutdown").invoke(null);
			frameworkClass = null;
		}
	}

	/**
	 * Initializes for the named command: only "start" benchmarks this node.
	 */
	public static void init(String command) throws Exception {
		init(command.equals("start"));
	}
	
	/** 
	 * Initializes the environment and node settings; an agent connects to the server here.
	 * 
	 * @param runMode
	 * 			whether to benchmark this node.
	 */
	
	public static void init(boolean runMode) throws Exception {
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, new TrustManager[] {new X509TrustManager() {
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkServerTrusted(X509Certificate[] certs, String authType) {
				}

				public void checkClientTrusted(X509Certificate[] certs, String authType) {
				}

			}}, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			HostnameVerifier hv = new HostnameVerifier() {
				public boolean verify(String urlHostName, SSLSession session) {
					return true;
				}
			};
			HttpsURLConnection.setDefaultHostnameVerifier(hv);
		} catch (Exception e) {
			throw BootstrapUtils.wrapAsUnchecked(e);
		}

		// findInstallDir may also set devDir. Every directory getter used below is derived from
		// installDir at the time it is called.
		installDir = findInstallDir();
		
		/*
		 * add native library directories to the JVM library path.  
		 */
		String affix = "com.welremex.quickbuild.libs";
		String libPath = System.getProperty("java.library.path");
		if (libPath == null)
			libPath = "";
		// The libs directory path contains the affix, so the check keeps a second init in the same
		// JVM from prepending the directories again.
		if (!libPath.contains(affix)) {
			String pathSeparator = System.getProperty("path.separator");
			String qbLibPath = getLibsDir().getAbsolutePath() + pathSeparator + getBinDir().getAbsolutePath() + pathSeparator
					+ new File(installDir, "lib").getAbsolutePath();
			libPath = qbLibPath + pathSeparator + libPath;
			// With an empty original path the join ends in a separator, which is dropped. Example
			// with ':' as separator: "A:B:C:" becomes "A:B:C".
			if (libPath.endsWith(pathSeparator))
				libPath = libPath.substring(0, libPath.length()-pathSeparator.length());
			System.setProperty("java.library.path", libPath);
			
			/**
			 * JVM caches java.library.path property in ClassLoader#sys_paths, so even if we reset 
			 * java.library.path, the cache will still be used for native library loading. We must
			 * reset the cache too, so that our just reset java.library.path will take effect. 
			 */
			try {
				Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
				fieldSysPath.setAccessible(true);
				fieldSysPath.set(null, null);
			} catch (Exception e) {
				// best effort only
			}
		}

		final File log4jPropsFile = new File(installDir, "conf/log4j.properties");
		// log4j's FileWatchdog reconfigures once at start and then every time the file changes,
		// checking every 5000 ms. Whatever file the config names, the file appender is always
		// pointed at logs/quickbuild.log under installDir.
		FileWatchdog watchdog = new FileWatchdog(log4jPropsFile.getAbsolutePath()) {
			@Override
			protected void doOnChange() {
				Properties log4jProps = BootstrapUtils.loadProps(log4jPropsFile);
				log4jProps.setProperty("log4j.appender.file.File", 
						new File(installDir, "logs/quickbuild.log").getAbsolutePath());
				PropertyConfigurator.configure(log4jProps);
			}
		};
		watchdog.setDelay(5000);
		watchdog.start();

		File libCacheDir = new File(installDir, "framework/configuration/org.eclipse.osgi");
		// The cache directory is emptied on every init, or created if it is missing; failing to
		// create it stops the start.
		if (libCacheDir.exists()) {
			logger.info("Cleaning cached plugin libraries...");
			FileUtils.cleanDirectory(libCacheDir);
		} else if (!libCacheDir.mkdirs()) {
			throw new RuntimeException("Unable to create lib cache directory: " + libCacheDir.getAbsolutePath());
		}

		// make sure we can write to temp directory
		File tempDir = getTempDir();
		if (tempDir.exists()) {
			logger.info("Cleaning temp directory...");
			FileUtils.cleanDirectory(tempDir);
		} else if (!tempDir.mkdir()) {
			throw new RuntimeException(
					"Can not create directory '" + tempDir.getAbsolutePath() + "'.");
		}

		// Later users of java.io.tmpdir in this JVM get the freshly emptied directory under
		// installDir.
		System.setProperty("java.io.tmpdir", tempDir.getAbsolutePath());

		// Configure java.util.logging to slf4j
		java.util.logging.Logger jdkLogger = java.util.logging.Logger.getLogger("");
		// Removing the root handlers before installing the bridge keeps java.util.logging records
		// from being printed both by the default console handler and through slf4j.
		for (Handler handler: jdkLogger.getHandlers()) 
			jdkLogger.removeHandler(handler);
		
		SLF4JBridgeHandler.install();

		Properties nodeProps = BootstrapUtils.loadProps(new File(installDir, "conf/node.properties"));
		
		serverUrl = nodeProps.getProperty(SERVER_URL_PROPNAME);

		if (serverUrl != null) {
			serverUrl = StringUtils.stripEnd(serverUrl.trim(), "/\\");
			if (serverUrl.length() == 0) {
				serverUrl = null;
			} else if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
				throw new QuickbuildException("Invalid server url: " + serverUrl);
			} 
		}	

		if (runMode) {
			logger.info("Benchmarking...");
			benchmark = BootstrapUtils.benchmark();
		}
		
		String propName = "qb.processor.number";
		// Exposes the processor count as a system property.
		System.setProperty(propName, String.valueOf(Runtime.getRuntime().availableProcessors()));
		
		String propValue = nodeProps.getProperty(PORT_PROPNAME);
		// A port value enables plain http on that port; without one, http is switched off.
		if (StringUtils.isNotBlank(propValue))
			System.setProperty("org.eclipse.equinox.http.jetty.http.port", propValue.trim());
		else
			System.setProperty("org.eclipse.equinox.http.jetty.http.enabled", "false");

		propValue = nodeProps.getProperty(SSLPORT_PROPNAME);
		// https needs the keystore path and both passwords. The passwords are stored encrypted in
		// node.properties and decrypted here before being passed to Jetty.
		if (StringUtils.isNotBlank(propValue)) {
			System.setProperty("org.eclipse.equinox.http.jetty.https.enabled", "true");
			System.setProperty("org.eclipse.equinox.http.jetty.https.port", propValue.trim());
			propValue = nodeProps.getProperty(KEYSTORE_PROPNAME); 
			if (StringUtils.isBlank(propValue))
				throw new QuickbuildException("Node property '" + KEYSTORE_PROPNAME + "' needs to be defined if https is enabled.");
			System.setProperty("org.eclipse.equinox.http.jetty.ssl.keystore", propValue.trim());
			String keystorePassword = nodeProps.getProperty(KEYSTOREPASS_PROPNAME); 
			if (StringUtils.isBlank(keystorePassword))
				throw new QuickbuildException("Node property '" + KEYSTOREPASS_PROPNAME + "' needs to be defined if https is enabled.");
			System.setProperty("org.eclipse.equinox.http.jetty.ssl.password", BootstrapUtils.decrypt(keystorePassword));
			propValue = nodeProps.getProperty(PRIVATEKEYPASS_PROPNAME); 
			if (StringUtils.isBlank(propValue))
				throw new QuickbuildException("Node property '" + PRIVATEKEYPASS_PROPNAME + "' needs to be defined if https is enabled.");
			System.setProperty("org.eclipse.equinox.http.jetty.ssl.keypassword", BootstrapUtils.decrypt(propValue));
		}

		// At least one of port and sslPort must be given.
		if (StringUtils.isBlank(nodeProps.getProperty(PORT_PROPNAME)) && StringUtils.isBlank(nodeProps.getProperty(SSLPORT_PROPNAME)))
			throw new QuickbuildException("Either property '" + PORT_PROPNAME + "', or property '" + 
												SSLPORT_PROPNAME + "', or both needs to be defined in file 'node.properties'.");
		
		if (isAgent()) {
			new File(getFrameworkDir(), "configuration").mkdirs();
			getAssetDir().mkdir();
			getPluginsDir().mkdir();
			getLibsDir().mkdir();
			
			agentToken = nodeProps.getProperty(TOKEN_PROPNAME);

			// An agent without a token cannot authenticate, so it exits with code 1.
			if (agentToken == null) {
				logger.warn("Please config the user agent first by running bin/config.(bat|sh).");
				System.exit(1);
			}
			
			// Example: "bob:ENC" becomes "bob:" + hash(decrypt("ENC")). A token without a colon,
			// as a build agent has, is left as it is.
			if (agentToken.indexOf(':') != -1) {
				String password = BootstrapUtils.decrypt(StringUtils.substringAfter(agentToken, ":"));
				agentToken = StringUtils.substringBefore(agentToken, ":") + ":" + BootstrapUtils.hash(password);
			}
			
			boolean updated = false;
			// Retries until both the connection and AgentUpdater.update succeed. Any throwable
			// goes to onConnectException, which may exit a user agent or change the sleep
			// interval.
			while (!updated) {
				try {
					RemotingProxyFactory factory = new RemotingProxyFactory(agentToken);
					ConnectService connectService = (ConnectService) factory.create(ConnectService.class, serverUrl + "/service/connect");
					logger.info("Connecting to server '" + serverUrl + "'...");

					propValue = nodeProps.getProperty("ip");
					// A blank ip property is sent as null.
					if (StringUtils.isBlank(propValue))
						propValue = null;
					
					ConnectResult connectResult;
					// getPort reads the property set above, so http is preferred. Example:
					// port=8810 connects over http; only sslPort=8443 connects over https.
					if (getPort() != 0) {
						connectResult = connectService.connect(getPort(), false, 
								propValue, getHostName(), benchmark, null, null);
					} else {
						connectResult = connectService.connect(getSSLPort(), true, 
								propValue, getHostName(), benchmark, null, null);
					}
					
					heartbeatInterval = connectResult.getHeartbeatInterval();
					nodeIp = connectResult.getAgentIp();
					serverToken = connectResult.getServerToken();
					
					AgentUpdater.update();
					updated = true;
				} catch (Throwable t) {
					onConnectException(t);
					try {
						// An interrupt during the sleep is ignored and the loop tries again.
						Thread.sleep(heartbeatInterval*1000);
					} catch (InterruptedException e) {
					}
				}
			} 
		} else {
			serverToken = UUID.randomUUID().toString(); 
			try {
				nodeIp = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				throw new RuntimeException(e);
			}
		}

		// The release file in the asset directory gives the build version, the release date as
		// epoch milliseconds, and the docroot used by getNodeComment.
		Properties props = BootstrapUtils.loadProps(new File(getAssetDir(), "release"));
		buildVersion = props.getProperty("version");
		releaseDate = new Date(Long.valueOf(props.getProperty("date")));
		docroot = props.getProperty("docroot");
	}

	/**
	 * Meaningful only after init has set serverUrl.
	 */
	public static boolean isServer() {
		return serverUrl == null;
	}

	public static boolean isAgent() {
		return !isServer();
	}

	public static boolean isUserAgent() {
		// Short-circuits on a server, where agentToken is still null.
		return isAgent() && agentToken.indexOf(':') != -1;
	}

	public static boolean isBuildAgent() {
		return isAgent() && agentToken.indexOf(':') == -1;
	}
	
	/**
	 * Runs the OS "hostname" command and returns the first line of its output. If the command
	 * cannot start or exits non-zero, it logs any stderr lines and falls back to InetAddress.
	 * Empty output fails Validate.notEmpty with an IllegalArgumentException.
	 */
	public static String getHostName() {
		String command = "hostname";
		
		Process process;
		try {
			process = new ProcessBuilder(command).start();
		} catch (IOException e) {
			logger.warn("OS command \"" + command + "\" failed: " + e.getMessage() + ". Use JVM facility to get host name instead");
			try {
				return InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e2) {
				throw new RuntimeException(e2);
			}
		}
		
		int retcode;
		try {
			retcode = process.waitFor();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (retcode != 0) {
			List<?> errors; 
			try {
				errors = IOUtils.readLines(process.getErrorStream());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			if (!errors.isEmpty()) {
				for (Object error: errors)
					logger.warn(error.toString());
			}
			logger.warn("OS command \"" + command + "\" returned with error code \"" 
					+ retcode + "\". Use JVM facility to get host name instead.");
			try {
				return InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				throw new RuntimeException(e);
			}
		} else {
			List<?> outputs;
			try {
				outputs = IOUtils.readLines(process.getInputStream());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
			Validate.notEmpty(outputs);
			return (String) outputs.get(0);
		}
	}
	
	/**
	 * Returns 0 when init did not set the http port property, meaning no port was configured.
	 */
	public static int getPort() {
		String port = System.getProperty("org.eclipse.equinox.http.jetty.http.port");
		if (port != null)
			return Integer.parseInt(port);
		else
			return 0;
	}
	
	public static int getSSLPort() {
		String port = System.getProperty("org.eclipse.equinox.http.jetty.https.port");
		if (port != null)
			return Integer.parseInt(port);
		else
			return 0;
	}
	
	/**
	 * Both calls go through the Tanuki service wrapper and return without waiting.
	 */
	public static void restart() {
		WrapperManager.restartAndReturn();
	}
	
	public static void stop() {
		WrapperManager.stopAndReturn(0);
	}
	
	/**
	 * An authentication or access-denied failure makes a user agent exit, while a build agent
	 * keeps retrying. For access denied, an Integer payload becomes the new retry interval in
	 * seconds. Any other failure is logged with its stack trace.
	 */
	public static void onConnectException(Throwable throwable) {
		AuthenticationException authenticationException;
		AccessDeniedException accessDeniedException;
		if ((authenticationException=BootstrapUtils.extractException(
				throwable, AuthenticationException.class)) != null) {
			logger.error("Error connecting server: " + authenticationException.getMessage());
			if (isUserAgent())
				System.exit(1);
		} else if ((accessDeniedException=BootstrapUtils.extractException(
				throwable, AccessDeniedException.class)) != null) {
			logger.error("Error connecting server: " + accessDeniedException.getMessage());
			if (isUserAgent())
				System.exit(1);
			else if (accessDeniedException.getPayload() != null)
				heartbeatInterval = (Integer) accessDeniedException.getPayload();
		} else {
			logger.error("Error connecting server.", throwable);
		}
	}
		
	/**
	 * Builds the osgi.bundles list from config.ini. The bootaction bundles are always included;
	 * without an action, the boot bundles and the jetty fragment are added. The quickbuild bundle
	 * comes last. The framework is then loaded through a class loader chain and started.
	 */
	public static void boot(File bootFrom, BootAction action) throws Throwable {
		bootDir = bootFrom.getCanonicalFile();
		
		logger.info("Booting QuickBuild from '" + bootDir.getAbsolutePath() + "'...");
		
		System.setProperty("osgi.framework.useSystemProperties", "false");

		bootAction = action;
		
		Properties frameworkProps = new Properties();
		
		InputStream configIs = null;
		
		try {
			configIs = new FileInputStream(new File(bootFrom, "framework/configuration/config.ini"));
			frameworkProps.load(configIs);
		} finally {
			IOUtils.closeQuietly(configIs);
		}
		
		String bundles = frameworkProps.getProperty("osgi.bundles.bootaction");
		
		if (bootAction == null) {
			bundles += "," + frameworkProps.getProperty("osgi.bundles.boot");
			
			File jettyFragmentDir;
			// In a workspace, the project directory is used only if it has build.properties;
			// otherwise the packaged plugin under bootFrom is used.
			if (devDir != null) {
				jettyFragmentDir = new File(devDir, "com.welremex.quickbuild.jetty");
				if (!new File(jettyFragmentDir, "build.properties").exists())
					jettyFragmentDir = getPluginBundle(bootFrom, "com.welremex.quickbuild.jetty");
			} else 
				jettyFragmentDir = getPluginBundle(bootFrom, "com.welremex.quickbuild.jetty");
			bundles += ",reference:file:" + jettyFragmentDir.getAbsolutePath();
		}
		
		File quickbuildBundleDir;
		// Booting another installation always uses that installation's packaged bundle, never the
		// workspace project.
		if (!bootDir.equals(installDir)) {
			quickbuildBundleDir = getPluginBundle(bootFrom, "com.welremex.quickbuild");
		} else if (devDir != null) {
			quickbuildBundleDir = new File(devDir, "com.welremex.quickbuild");
			if (!new File(quickbuildBundleDir, "build.properties").exists())
				quickbuildBundleDir = getPluginBundle(bootFrom, "com.welremex.quickbuild");
		} else {
			quickbuildBundleDir = getPluginBundle(bootFrom, "com.welremex.quickbuild");
		}
		
		//  @5:start starts the quickbuild bundle at start level 5
		bundles += ",reference:file:" + quickbuildBundleDir.getAbsolutePath() + "@5:start";
		
		System.setProperty("osgi.bundles", bundles);
		
		logger.info("Starting framework...");
		
		File[] libs = getLibsDir().listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});

		// Every jar in this installation's libs directory becomes a URL of one loader, which is
		// the parent of the framework loader, so the framework can see those classes.
		URL[] urls = new URL[libs.length];
		for (int i=0; i<urls.length; i++)
			urls[i] = libs[i].toURI().toURL();
		ClassLoader libClassLoader = new URLClassLoader(urls, Bootstrap.class.getClassLoader());

		// Delegation chain: framework bundle, then libs jars, then the loader that loaded
		// Bootstrap.
		ClassLoader frameworkClassLoader = new URLClassLoader(new URL[]{getFrameworkBundle(bootFrom).toURI().toURL()}, libClassLoader);
		
		String frameworkClassName = BootstrapUtils.getMainClassName(getFrameworkBundle(bootFrom).toURI().toURL());

		// we specify a dev mode only if we are accessing a non-product installation
		String[] args;
		if (devDir != null && bootDir.equals(installDir))
			args = new String[] {"-console", "-dev", "bin/"};
		else 
			args = new String[] {};

		frameworkClass = frameworkClassLoader.loadClass(frameworkClassName);
		
		if (action != null) {
			// startup runs while this thread holds the action's monitor. Code that synchronizes on
			// the action to notify it therefore cannot do so before wait releases the monitor.
			synchronized (action) {
				frameworkClass.getMethod("startup", new Class<?>[] {String[].class, Runnable.class}).invoke(null, new Object[] {args, null});
				action.wait();
				shutdown();
				if (action.getException() != null)
					throw action.getException();
			}
		} else {
			frameworkClass.getMethod("startup", new Class<?>[] {String[].class, Runnable.class}).invoke(null, new Object[] {args, null});
		}
	}
	
	/**
	 * Returns the first entry whose name starts with pluginId + "_". For example,
	 * "com.welremex.quickbuild" does not match "com.welremex.quickbuild.jetty_x". listFiles has no
	 * defined order, so when several versions are present, which one is returned is not defined.
	 */
	public static File getPluginBundle(File bootDir, final String pluginId) {
		File pluginsDir = new File(bootDir, "plugins");
		File[] bundles = pluginsDir.listFiles(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				if (name.startsWith(pluginId + "_"))
					return true;
				else 
					return false;
			}
			
		});
		if (bundles == null || bundles.length == 0)
			throw new QuickbuildException("Can not find bundle '" + pluginId 
					+ "' in directory '" + pluginsDir.getAbsolutePath() + "'.");
		else 
			return bundles[0];
	}
	
	/**
	 * Same lookup as getPluginBundle, for the framework bundle under bootDir/framework.
	 */
	private static File getFrameworkBundle(File bootDir) {
		File[] bundles = new File(bootDir, "framework").listFiles(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				if (name.startsWith("org.eclipse.osgi_"))
					return true;
				else 
					return false;
			}
			
		});
		if (bundles == null || bundles.length == 0)
			throw new QuickbuildException("Can not find framework bundle.");
		else 
			return bundles[0];
	}

	public static File getTempDir() {
		// Before init sets installDir, File treats the null parent as absent, so this is "temp"
		// relative to the working directory.
		return new File(installDir, "temp");
	}
	
	public static File getLogsDir() {
		return new File(installDir, "logs");
	}
	
	public static File getPluginsDir() {
		return new File(installDir, "plugins");
	}
	
	public static File getAssetDir() {
		return new File(installDir, "asset");
	}
	
	public static File getAddonsDir() {
		return new File(installDir, "addons");
	}
	
	public static File getLibsDir() {
		return new File(installDir, "plugins/com.welremex.quickbuild.libs");
	}
	
	public static File getBinDir() {
		return new File(installDir, "bin");
	}
	
	public static File getFrameworkDir() {
		return new File(installDir, "framework");
	}
	
	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	public static File getLogFile() {
		return new File(getLogsDir(), "quickbuild.log");
	}

	public static synchronized String getAgentToken() {
		return agentToken;
	}

	public static File getConfigDir() {
		return new File(installDir, "conf");
	}
	
	/**
	 * Besides the field, it rewrites node.properties with the new token, loading and saving the
	 * whole file. It is synchronized with getAgentToken.
	 */
	public static synchronized void setAgentToken(String agentToken) {
		Bootstrap.agentToken = agentToken;
		File file = new File(installDir, "conf/node.properties");
		Properties props = BootstrapUtils.loadProps(file);
		props.put(TOKEN_PROPNAME, agentToken);
		BootstrapUtils.saveProps(file, props);
	}
	
	/**
	 * Find the uncompressed directory of QuickBuild installation. 
	 * <ul>
	 * <li> In developer workspace, the parent of the working directory contains a directory named 
	 * "com.welremex.quickbuild.bootstrap"; </li> 
	 * <li> Otherwise, the parent of the working directory is the installation directory;</li> 
	 * </ul>
	 * 
	 * @return Uncompressed installation directory of QuickBuild, in case the 
	 * uncompressed directory fails to be found, a runtime exception will be thrown.
	 */
	public static File findInstallDir() {
		// Resolved against the working directory, which the rules in the Javadoc assume to be one
		// level below the installation or workspace root.
		File bootstrapDir = new File("../com.welremex.quickbuild.bootstrap");
		try {
			// packaged product
			if (!bootstrapDir.exists())
				return new File("..").getCanonicalFile();
			devDir = new File("..").getCanonicalFile();
			
			// if build.properties exists under com.welremex.quickbuild.bootstrap directory, the 
			// install directory is the stage directory or the "installDir" system property; 
			// otherwise it is resolved from the linked location in the Eclipse .project file.
			if (new File(bootstrapDir, "build.properties").exists()) {
				// This local variable hides the static field of the same name.
				String installDir = System.getProperty("installDir");
				if (installDir == null)
					return new File("../stage").getCanonicalFile();
				else
					return new File(installDir).getCanonicalFile();
			} else {
				File projectFile = new File(bootstrapDir, ".project");
			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			    File linkTarget = null;
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    Document dom = db.parse(projectFile);
				// Reads the Eclipse .project file: the first linkedResources element, then each
				// link named after the bootstrap project, taking its location. The last matching
				// link wins. Example: /x/qb/plugins/com.welremex.quickbuild.bootstrap gives /x/qb.
				NodeList nodeList = dom.getDocumentElement().getElementsByTagName("linkedResources");
				if (nodeList != null && nodeList.getLength() > 0) {
					nodeList = ((Element)nodeList.item(0)).getElementsByTagName("link");
					if (nodeList != null) {
						for (int i=0; i<nodeList.getLength(); i++) {
							Element element = (Element) nodeList.item(i);
							if (element.getElementsByTagName("name").item(0).getTextContent()
									.equals("com.welremex.quickbuild.bootstrap")) {
								nodeList = element.getElementsByTagName("location");
								linkTarget = new File(nodeList.item(0).getTextContent());
							}
						}
					}
				}
				if (linkTarget == null) 
					throw new QuickbuildException("Can not find link target of project " 
							+ "'com.welremex.quickbuild.bootstrap', please make sure QuickBuild plugins " 
							+ "are imported using option 'Binary projects with linked contents'.");
				else 
					return linkTarget.getParentFile().getParentFile().getCanonicalFile();
			}
		} catch (Exception e) {
			// Checked exceptions from IO and XML parsing leave as unchecked ones.
			throw BootstrapUtils.wrapAsUnchecked(e);
		}
	}
	
	/**
	 * Reads docroot, so call it after init. Each line after a newline begins with '#', so every
	 * line stays a comment when the text is written as the header of a properties file.
	 */
	public static String getNodeComment() {
		return " Please run \"../bin/config.(bat|sh)\" to edit this file, and refer\n"
				 + "# to below url on how to provide various keystore properties when\n"
				 + "# enabling https access:\n"
				 + "# " + docroot + "/Protect+QuickBuild+using+SSL\n";
	}
	
}
