/*
 * Boots a node as either a server or an agent and exposes node facts to scripts. On an agent,
 * start first rewrites the service wrapper configuration and syncs bootstrap jars, class files and
 * log4j2.xml with the server through /agent_update. If anything changed, it requests a restart and
 * waits for stop to clear the restart flag instead of continuing. Otherwise it builds the Guice
 * injector from the built-in module overridden by plugin modules in dependency order, starts
 * Jetty, then runs startServer or startAgent, which register servlets, start plugins, schedule
 * tasks and launch background threads. stop undoes this in reverse, holding the write side of
 * stopLock while plugins, the scheduler, the database and Jetty are shut down.
 */
package com.welremex.quickbuild;

import com.google.common.base.Preconditions;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Stage;
import com.google.inject.util.Modules;
import com.welremex.quickbuild.grid.cloud.ProfileTestTask;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.bootstrap.AgentUpdater;
import com.welremex.quickbuild.bootstrap.BootAction;
import com.welremex.quickbuild.bootstrap.BootActionSupport;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.bootstrap.BootstrapUtils;
import com.welremex.quickbuild.bootstrap.ConnectResult;
import com.welremex.quickbuild.bootstrap.ConnectService;
import com.welremex.quickbuild.entitymanager.AlertManager;
import com.welremex.quickbuild.entitymanager.AuthorizationManager;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.entitymanager.DataManager;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.entitymanager.MembershipManager;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.equinoxadapter.EquinoxAdapter;
import com.welremex.quickbuild.extensionpoint.NodeCharacteristicsPopulator;
import com.welremex.quickbuild.extensionpoint.NodeCloud;
import com.welremex.quickbuild.grid.AgentConnectivityTask;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.AgentUpdateServlet;
import com.welremex.quickbuild.grid.ConnectServlet;
import com.welremex.quickbuild.grid.FileTransferServlet;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.NodeService;
import com.welremex.quickbuild.grid.NodeServlet;
import com.welremex.quickbuild.grid.ServerService;
import com.welremex.quickbuild.log.LivelogManager;
import com.welremex.quickbuild.maintenance.SystemCareTask;
import com.welremex.quickbuild.migration.MainMigrator;
import com.welremex.quickbuild.migration.MigrationHelper;
import com.welremex.quickbuild.migration.qb1.Qb1Migrator;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.persistence.SessionFactoryProvider;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.AbstractPluginModule;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.rest.RestServlet;
import com.welremex.quickbuild.security.TrustAllSSLSocketFactory4HC;
import com.welremex.quickbuild.taskschedule.SchedulableTask;
import com.welremex.quickbuild.taskschedule.TaskScheduler;
import com.welremex.quickbuild.taskschedule.schedule.PeriodicalSchedule;
import com.welremex.quickbuild.taskschedule.schedule.Schedule;
import com.welremex.quickbuild.util.DbUtils;
import com.welremex.quickbuild.util.DependencyHelper;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.AssetPack;
import com.welremex.quickbuild.web.AssetServlet;
import com.welremex.quickbuild.web.BatchDownloadServlet;
import com.welremex.quickbuild.web.DownloadServlet;
import com.welremex.quickbuild.web.GzipServletWrapper;
import com.welremex.quickbuild.web.LogRequestServlet;
import com.welremex.quickbuild.web.RssFeedServlet;
import com.welremex.quickbuild.web.chart.ChartManager;
import com.welremex.quickbuild.web.chart.ChartServlet;
import com.welremex.quickbuild.web.component.wizard.WizardStep;
import com.welremex.quickbuild.web.page.BasePage;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.velocity.app.Velocity;
import org.apache.wicket.protocol.http.WicketServlet;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * start publishes the static instance and injector that getInstance(...) and the script-facing
 * getters read. As a BootActionSupport, it can hand itself to a boot action that replaces normal
 * server startup.
 */
@SuppressWarnings("serial")
@ScriptApi
public class Quickbuild implements BootActionSupport {

	private static final Logger logger = LoggerFactory.getLogger(Quickbuild.class);
	
	/**
	 * Assigned once in start, before Jetty starts; getInstance(Class) and stop dereference it, so
	 * calling them before start throws NullPointerException.
	 */
	public static Injector injector;
	
	/**
	 * Filled from DataManager.initialize during server startup; startServer blocks until other
	 * code empties it through getSetupSteps, and the synchronized wrapper lets the startup thread
	 * and those callers share it.
	 */
	private List<WizardStep> setupSteps = Collections.synchronizedList(new ArrayList<WizardStep>());
	
	/**
	 * Becomes true only after startServer or startAgent returns without throwing; the agent
	 * self-update path returns earlier and leaves it false.
	 */
	private volatile boolean systemReady = false;
	
	/**
	 * Agent-only flag; the accessors at the bottom throw UnsupportedOperationException on a
	 * server.
	 */
	private volatile boolean connected = false;

	/**
	 * Built and started by startJettyServer; stop calls stop on it last, inside the write lock.
	 */
	private Server jettyServer;
	
	/**
	 * Root context at "/"; startServer and startAgent add servlets to it after Jetty is already
	 * running.
	 */
	private ServletContextHandler servletContext;

	/**
	 * Created by startServer or startAgent; stop keeps interrupting it until it is no longer
	 * alive, and a null value is skipped.
	 */
	private volatile Thread agentConnectivityThread;

	/**
	 * Created only by startServer; stop waits for it the same way as the connectivity thread.
	 */
	private volatile Thread cloudProfileTestThread;

	/**
	 * Handed out by getStopLock; stop takes the write lock for its final teardown, so any section
	 * holding the read lock cannot overlap plugin, scheduler, database and Jetty shutdown.
	 */
	private ReadWriteLock stopLock = new ReentrantReadWriteLock();
	
	/**
	 * No core threads, no practical upper bound, idle threads die after 300 seconds, and the
	 * SynchronousQueue hands each task straight to a thread, creating one when none is idle, so
	 * submitted tasks never wait in a queue.
	 */
	private ExecutorService executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            300L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

	/**
	 * Set before Bootstrap.restart in the agent update path; start spins until stop sees it,
	 * clears it and returns without any shutdown work.
	 */
	private volatile boolean restart;

	/**
	 * When non-zero it overrides Bootstrap's HTTP port in getPort; startAgent sets it from a cloud
	 * connect result and then keeps exactly one of port and sslPort non-zero.
	 */
	public volatile int port = 0;
	
	/**
	 * Same override for getSSLPort; zero means Bootstrap's SSL port applies.
	 */
	public volatile int sslPort = 0;
	
	private static volatile Quickbuild instance;
	
	/**
	 * On an agent, each helper below returns true when it changed a file, and any change stops
	 * startup here in favour of a restart so the wrapper reloads the new classpath. Only when
	 * nothing changed, or on a server, does it build the injector, start Jetty and run the
	 * role-specific startup.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void start() {
		Properties nodeProps = BootstrapUtils.loadProps(new File(Bootstrap.installDir, "conf/node.properties"));
		// A missing or blank ip entry counts as unset and becomes null.
		String specifiedNodeIp = nodeProps.getProperty("ip");
		if (StringUtils.isBlank(specifiedNodeIp))
			specifiedNodeIp = null;
		
		// Agent self-update happens before the injector or Jetty exist, so it relies only on
		// Bootstrap and file utilities.
		if (isAgent()) {
			File agentConfigFile = new File(Bootstrap.getConfigDir(), "wrapper.conf");
			List<String> agentConfigLines = FileUtils.readFileAsLines(agentConfigFile);
			// Every existing reload_configuration line is dropped so that exactly one "=TRUE" line
			// remains after the add below; a file holding "...reload_configuration=FALSE" ends up
			// with only the TRUE line at its end.
			Iterator<String> it = agentConfigLines.iterator();
			while (it.hasNext()) {
				String each = it.next();
				if (each.contains("wrapper.restart.reload_configuration"))
					it.remove();
			}
			agentConfigLines.add("wrapper.restart.reload_configuration=TRUE");

			// Any line containing IgnoreUnrecognizedVMOptions marks the JVM option block as
			// already written, so the block is appended at most once; that flag lets a JVM skip
			// the --add-opens options it does not recognise.
			boolean hasJava11Options = false;
			for (String each: agentConfigLines) {
				if (each.contains("IgnoreUnrecognizedVMOptions")) {
					hasJava11Options = true;
					break;
				}
			}

			if (!hasJava11Options) {
				// The wrapper.java.additional indexes 10 to 16 are fixed, so an existing config
				// that already uses those indexes for other options would get duplicate keys.
				agentConfigLines.add("wrapper.java.additional.10=-XX:+IgnoreUnrecognizedVMOptions");
				agentConfigLines.add("wrapper.java.additional.11=--add-opens=java.base/java.lang=ALL-UNNAMED");
				agentConfigLines.add("wrapper.java.additional.12=--add-opens=java.base/java.util=ALL-UNNAMED");
				agentConfigLines.add("wrapper.java.additional.13=--add-opens=java.base/java.text=ALL-UNNAMED");
				agentConfigLines.add("wrapper.java.additional.14=--add-opens=java.desktop/java.awt.font=ALL-UNNAMED");
				agentConfigLines.add("wrapper.java.additional.15=--add-opens=java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED");
				agentConfigLines.add("wrapper.java.additional.16=--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED");
			}

			// A minimum Java version of 1.8 is written only when no wrapper.java.version.min line
			// exists, so a value already set is kept.
			boolean hasMinJavaVersion = false;
			for (String each: agentConfigLines) {
				if (each.contains("wrapper.java.version.min")) {
					hasMinJavaVersion = true;
					break;
				}
			}
			if (!hasMinJavaVersion)
				agentConfigLines.add("wrapper.java.version.min=1.8");
			// Removes the strict pid-file setting together with its comment line, so the wrapper
			// does not refuse to start when an old pid file is left behind.
			it = agentConfigLines.iterator();
			while (it.hasNext()) {
				String each = it.next();
				if (each.contains("Do not start if the pid file already exists") || each.contains("wrapper.pidfile.strict=TRUE"))
					it.remove();
			}
			// Adds a default of 15 for max_failed_invocations only when the key is absent.
			boolean hasMaxFailedInvocations = false;
			for (String each: agentConfigLines) {
				if (each.contains("wrapper.max_failed_invocations")) {
					hasMaxFailedInvocations = true;
					break;
				}
			}
			if (!hasMaxFailedInvocations)
				agentConfigLines.add("wrapper.max_failed_invocations=15");
			
			// All the edits above are written in one pass; they do not increment updated, so on
			// their own they take effect only at the next restart.
			FileUtils.writeFile(agentConfigFile, agentConfigLines); 
			
			// Counts changed files; any total above zero triggers the restart at the end of this
			// block.
			int updated = 0;
			// updateBootstrapLib downloads the jar only when it is absent and then rewrites every
			// reference matching the regex in wrapper.conf and bin/config.*; for example,
			// servlet-api-3.0.1.jar in wrapper.conf becomes servlet-api-3.1.jar.
			if (updateBootstrapLib("servlet-api-3.1.jar", "javax.servlet.+?jar|servlet-api-3.0.+?jar"))
				updated++;
			if (updateBootstrapLib("jul-to-slf4j-1.7.2.jar", "jul-to-slf4j.+?jar"))
				updated++;
			if (updateBootstrapLib("slf4j-api-1.7.2.jar", "slf4j-api.+?jar"))
				updated++;
			if (updateBootstrapLib("log4j-slf4j-impl-2.13.1.jar", "slf4j-log4j12.+?jar"))
				updated++;
			// The escaped dots make this pattern match only the exact name log4j-1.2.15.jar, not
			// other 1.x versions.
			if (updateBootstrapLib("log4j-core-2.13.1.jar", "log4j-1\\.2\\.15\\.jar"))
				updated++;
			if (updateBootstrapLib("hessian-4.0.38.jar", "hessian.+?jar"))
				updated++;
			if (updateBootstrapLib("commons-codec-1.10.jar", "commons-codec.+?jar"))
				updated++;
			if (updateBootstrapLib("joda-time-2.7.jar", "joda-time.+?jar"))
				updated++;
			// These jars have no predecessor to rename, so addBootstrapLib appends new classpath
			// entries instead of rewriting old ones.
			if (addBootstrapLib("log4j-api-2.13.1.jar"))
				updated++;
			if (addBootstrapLib("log4j-1.2-api-2.13.1.jar"))
				updated++;
			// Loose class files are fetched into the bootstrap plugin directory only when missing;
			// an existing copy is never replaced.
			if (updateBootstrapClass("org/apache/log4j/PropertyConfigurator.class"))
				updated++;
			if (updateBootstrapClass("org/apache/log4j/helpers/FileWatchdog.class"))
				updated++;
			if (updateBootstrapClass("com/welremex/quickbuild/bootstrap/FileLogLayout.class"))
				updated++;
			if (updateBootstrapClass("com/welremex/quickbuild/bootstrap/ConsoleLogLayout.class"))
				updated++;
			if (updateBootstrapClass("com/welremex/quickbuild/bootstrap/LogMessageTransformer.class"))
				updated++;
			// An inner class compiles to its own file, so it needs its own download next to its
			// outer class.
			if (updateBootstrapClass("com/welremex/quickbuild/bootstrap/LogMessageTransformer$1.class"))
				updated++;
			
			// Counts when log4j2.xml was created or its text differed from the server's copy.
			if (updateLog4jConf())
				updated++;
			
			// Read after the edits above, so any jar in the lib directory that wrapper.conf no
			// longer references is deleted as obsolete; files not ending in .jar are left in
			// place.
			String agentConfig = FileUtils.readFileAsString(agentConfigFile);
			for (File libFile: new File(Bootstrap.getPluginsDir(), "com.welremex.quickbuild.bootstrap/lib").listFiles()) {
				if (libFile.getName().endsWith(".jar") 
						&& !agentConfig.contains("../plugins/com.welremex.quickbuild.bootstrap/lib/" + libFile.getName())) {
					logger.info("Removing obsolete bootstrap lib '" + libFile.getName() + "'...");
					FileUtils.deleteFile(libFile);
					updated++;
				}
			}
			
			// Asks the server for its own bootstrap lib listing; the keys of the returned map are
			// the jar file names.
			RemotingProxyFactory factory = new RemotingProxyFactory(Bootstrap.getAgentToken()); 
			ConnectService service = factory.create(ConnectService.class, Bootstrap.serverUrl, "/service/connect");
			Set<String> serverBootstrapLibs = service.getFiles("plugins/com.welremex.quickbuild.bootstrap/lib", ".jar").keySet();
			// Any jar the server lists but the agent lacks is downloaded and added to the
			// classpath files.
			for (String libName: serverBootstrapLibs) {
				File libFile = new File(Bootstrap.getPluginsDir(), "com.welremex.quickbuild.bootstrap/lib/" + libName);
				if (!libFile.exists() && addBootstrapLib(libName))
					updated++;
			}
			// A local jar the server does not list loses its references in wrapper.conf and
			// bin/config.sh and config.bat, but the file stays; on the next start the obsolete-lib
			// scan above then deletes it.
			for (File libFile: new File(Bootstrap.getPluginsDir(), "com.welremex.quickbuild.bootstrap/lib").listFiles()) {
				if (libFile.getName().endsWith(".jar") && !serverBootstrapLibs.contains(libFile.getName())) {
					removeBootstrapLibReference(libFile.getName());
					updated++;
				}
			}
			// Setting restart before calling Bootstrap.restart makes stop return at once; this
			// loop ends only when stop clears the flag, and start then returns without building
			// the injector or marking the system ready.
			if (updated > 0) {
				restart = true;
				Bootstrap.restart();
				while (restart) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
				return;
			}
		}
		// Published before the injector exists, so getInstance() is non-null during plugin module
		// loading and injector creation.
		instance = this;

		// Each plugin module overrides everything before it: the chain becomes
		// override(override(builtin).with(p1)).with(p2) and so on, so with modules sorted by
		// dependency, a plugin's bindings win over those of the plugins it depends on and over the
		// built-in ones.
		Module builtinModule = new QuickbuildModule();
		Modules.OverriddenModuleBuilder builder;
		
		builder = Modules.override(builtinModule);

		for (Module pluginModule: DependencyHelper.sortDependencies(loadPluginModules())) {
			builder = Modules.override(builder.with(pluginModule));
		}

		// The final with() is needed to turn the builder into a module; the empty module adds no
		// bindings. Stage.DEVELOPMENT makes Guice create singletons lazily on first use rather
		// than all at injector creation.
		injector = Guice.createInjector(Stage.DEVELOPMENT, builder.with(new AbstractModule() {
			
			@Override
			protected void configure() {
			}
			
		}));
		
		// Jetty starts before the role-specific startup, which adds its servlets to the already
		// running context.
		startJettyServer();

		// Checked exceptions from either startup path are rethrown unchecked, and systemReady then
		// stays false.
		try {
			if (isServer())
				startServer();
			else
				startAgent();
		} catch (Exception e) {
			throw BootstrapUtils.wrapAsUnchecked(e);
		}

		systemReady = true;
	}

	/**
	 * Rereads node.properties on every call; a missing or blank bindAddress returns null, and the
	 * connectors are then left without a host.
	 */
	private String getBindAddress() {
		Properties nodeProps = BootstrapUtils.loadProps(new File(Bootstrap.installDir, "conf/node.properties"));
		String bindAddress = nodeProps.getProperty("bindAddress");
		if (StringUtils.isNotBlank(bindAddress))
			return bindAddress.trim();
		else
			return null;
	}
	
	/**
	 * Creates a plain HTTP connector when getPort is non-zero and an HTTPS connector when
	 * getSSLPort is non-zero, so a node may have both, one or neither. It then builds the root
	 * servlet context with sessions and a TRACE filter, applies conf/jetty.xml when that file is
	 * present and compatible, and starts the server.
	 */
	private void startJettyServer() {
		jettyServer = new Server(new QueuedThreadPool());
		
		ServerConnector socketConnector = null;
		
		// This local shadows the port field; getPort returns the field when it is non-zero and
		// Bootstrap's port otherwise.
		int port = getPort();
		if (port != 0) {
			socketConnector = new ServerConnector(jettyServer);

			socketConnector.setPort(port);
			// 300000 ms is a five-minute idle timeout per connection.
			socketConnector.setIdleTimeout(300000);
			HttpConfiguration config = new HttpConfiguration();

			// 32k: Maximum size of a request header.
			config.setRequestHeaderSize(32768);

			socketConnector.addConnectionFactory(new HttpConnectionFactory(config));
		
			String bindAddress = getBindAddress();
			if (bindAddress != null)
				socketConnector.setHost(bindAddress);

			jettyServer.addConnector(socketConnector);
		}

		
		ServerConnector sslSocketConnector = null;
		
		int sslPort = getSSLPort();
		if (sslPort != 0) {
			// Keystore location and passwords come from JVM system properties; each is null when
			// its property is unset.
			String keystorePath = System.getProperty("org.eclipse.equinox.http.jetty.ssl.keystore");
			String keystorePassword = System.getProperty("org.eclipse.equinox.http.jetty.ssl.password");
			String keystoreKeyPassword = System.getProperty("org.eclipse.equinox.http.jetty.ssl.keypassword");
			
			SslContextFactory sslContextFactory = new SslContextFactory();
			sslContextFactory.setKeyStorePath(keystorePath);
			sslContextFactory.setKeyStorePassword(keystorePassword);
			sslContextFactory.setKeyManagerPassword(keystoreKeyPassword);
			
			// One cipher suite name per line, trimmed and with blank lines skipped; an empty or
			// whitespace-only file leaves the exclusion list at Jetty's default.
			File excludedCiphersFile = new File(Bootstrap.installDir, "conf/ciphers.excluded");
	        if (excludedCiphersFile.exists()) {
	        	List<String> excludedCiphers = new ArrayList<>();
	        	for (String line: FileUtils.readFileAsLines(excludedCiphersFile)) {
	        		if (line.trim().length() != 0)
	        			excludedCiphers.add(line.trim());
	        	}
	            if(!excludedCiphers.isEmpty()) 
	            	sslContextFactory.setExcludeCipherSuites(excludedCiphers.toArray(new String[0]));
	        }
	 
	        // Same file format as the cipher list, applied to TLS protocol names.
	        File excludedProtocolsFile = new File(Bootstrap.installDir, "conf/protocols.excluded");
	        if (excludedProtocolsFile.exists()) {
	        	List<String> excludedProtocols = new ArrayList<>();
	        	for (String line: FileUtils.readFileAsLines(excludedProtocolsFile)) {
	        		if (line.trim().length() != 0)
	        			excludedProtocols.add(line.trim());
	        	}
	            if(!excludedProtocols.isEmpty()) 
	            	sslContextFactory.setExcludeProtocols(excludedProtocols.toArray(new String[0]));
	        }			

			HttpConfiguration config = new HttpConfiguration();

			// 32k: Maximum size of a request header.
			config.setRequestHeaderSize(32768);

			// Passing the SslContextFactory makes the connector wrap the HTTP connection factory
			// in TLS, and it gets the same 32k header limit as the plain connector.
			sslSocketConnector = new ServerConnector(jettyServer, sslContextFactory, new HttpConnectionFactory(config));

			sslSocketConnector.setPort(sslPort);
			sslSocketConnector.setIdleTimeout(300000);
			
			String bindAddress = getBindAddress();
			if (bindAddress != null)
				sslSocketConnector.setHost(bindAddress);

			jettyServer.addConnector(sslSocketConnector);			
		}

		// The SESSIONS option gives the context a session handler; 1800 seconds means sessions
		// expire after 30 minutes of inactivity.
		servletContext = new ServletContextHandler(jettyServer, "/", ServletContextHandler.SESSIONS);
		servletContext.setClassLoader(Quickbuild.class.getClassLoader());
		servletContext.getSessionHandler().getSessionManager().setMaxInactiveInterval(1800);

		// Include the port in the session cookie name so that different 
		// instances of QuickBuild do not share sessions within the same browser.
		Map<String, String> initParams = servletContext.getInitParams();
		// Examples: HTTP on 8810 gives a JSESSIONID_8810 cookie, while HTTP off and SSL on 8443
		// gives JSESSIONID_8443.
		if (port != 0)
            initParams.put("org.eclipse.jetty.servlet.SessionCookie", "JSESSIONID_" + port);
		else
			initParams.put("org.eclipse.jetty.servlet.SessionCookie", "JSESSIONID_" + sslPort);
		
		// Mapped to every path, but only for direct requests, not for forwards or includes.
		servletContext.addFilter(DisableTraceFilter.class,"/*", EnumSet.of(DispatcherType.REQUEST));		
		
		// The value "none" turns off the session id path parameter, so session ids are not
		// appended to URLs.
		initParams.put("org.eclipse.jetty.servlet.SessionIdPathParameterName", "none");
		
		// Wrapping the context in a collection lets jetty.xml add further handlers through the
		// "Handlers" id registered below.
		HandlerCollection handlers = new HandlerCollection();
		handlers.addHandler(servletContext);

		jettyServer.setHandler(handlers);
		
		handlers.setServer(jettyServer);
		
        // Whitespace is stripped before matching, which is why the check looks for "<Newclass=": a
        // line such as <New class="org.eclipse.jetty.util.thread.QueuedThreadPool"> collapses to
        // that text.
        File xmlFile = new File(Bootstrap.bootDir, "conf/jetty.xml");
        if (xmlFile.exists()) {
    		// Old Jetty settings are not compatible with the new Jetty configuration file layout,
    		// so they are ignored with a warning
        	String jettyXml;
			try {
				jettyXml = StringUtils.deleteWhitespace(FileUtils.readFileToString(xmlFile));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
        	if (jettyXml.contains("org.mortbay.jetty.Server") || jettyXml.contains("<Newclass=\"org.eclipse.jetty.util.thread.QueuedThreadPool\">")) {
        		logger.warn("Jetty settings in file \"{}\" are not compatible with the new Jetty version, and will be ignored. " 
    				+ "Please re-configure Jetty according to the new jetty.xml on QuickBuild server if necessary.", xmlFile.getAbsolutePath());
        	} else {
        		try {
        			XmlConfiguration jettyConf = new XmlConfiguration(xmlFile.toURI().toURL());
        			
        			// These are the ids that jetty.xml can reference; each connector id is
        			// registered only when that connector was created above.
        			jettyConf.getIdMap().put("Handlers", handlers);
        			
        			if (socketConnector != null)
        				jettyConf.getIdMap().put("SocketConnector", socketConnector);
        			if (sslSocketConnector != null)
        				jettyConf.getIdMap().put("SslSocketConnector", sslSocketConnector);
        			// Configuration is applied to the already built server, before it starts, so
        			// the file can change connectors and handlers made here.
        			jettyConf.configure(jettyServer);
        		} catch (Exception e) {
        			throw BootstrapUtils.wrapAsUnchecked(e);
        		}
        	}
        }
		
        try {
			// Any start failure, such as a port already in use, is rethrown unchecked and aborts
			// start before the role-specific startup.
			jettyServer.start();
		} catch (Exception e) {
			throw BootstrapUtils.wrapAsUnchecked(e);
		}
	}
	
	public ServletContextHandler getServletContext() {
		return servletContext;
	}

	/**
	 * A call made while the restart flag is set only clears the flag and returns, which releases
	 * the wait loop in start. Otherwise it waits for agent jobs, stops the build engine,
	 * background threads and alerts, tells the server an agent is leaving, and only then tears
	 * down plugins, the scheduler, the database and Jetty under the write lock.
	 */
	public void stop() {
		if (restart) {
			restart = false;
			return;
		}
		if (isServer())
			logger.info("Stopping QuickBuild server...");
		else {
			logger.info("Stopping QuickBuild agent...");
			// Checks every 10 ms until Grid reports no jobs; interrupts are swallowed, so an
			// interrupted thread keeps waiting.
			while (Grid.instance.hasJobs()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
		
		// Guarded so that a node whose build engine never started skips the shutdown call.
		if (BuildEngine.instance.isStarted()) {
			logger.info("Stopping build engine...");
			BuildEngine.instance.shutdown();
		}
		
		// Re-interrupts every 10 ms until the thread has exited, since a task may ignore a single
		// interrupt that arrives while it is not blocked.
		while (agentConnectivityThread != null && agentConnectivityThread.isAlive()) {
			agentConnectivityThread.interrupt();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}

		while (cloudProfileTestThread != null && cloudProfileTestThread.isAlive()) {
			cloudProfileTestThread.interrupt();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		
		AlertManager.instance.stop();
		
		// The disconnect reports the HTTP port when there is one, else the SSL port, matching the
		// port the agent registers with.
		if (isAgent()) {
			try {
				logger.info("Disconnecting from server...");
				RemotingProxyFactory factory = new RemotingProxyFactory(Bootstrap.getAgentToken());
				ConnectService connectService = (ConnectService) factory.create(ConnectService.class, Bootstrap.serverUrl + "/service/connect");
				connectService.disconnect(getPort()!=0?getPort():getSSLPort(), Bootstrap.nodeIp);
			} catch (Throwable e) {
				// Only logged, so an unreachable server does not prevent local shutdown.
				logger.error("Failed to notify server.", e);
			}
			logger.info("Waiting for finish of remaining jobs...");
			// Jobs may still be running after the disconnect, so this waits again before plugins
			// and Jetty go away.
			while (Grid.instance.hasJobs()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}

		// Hold the write lock while shutting down
		stopLock.writeLock().lock();
		try {
			logger.info("Stopping plugins...");
			// Plugins stop first, while the scheduler, database and Jetty are still up.
			getInstance(PluginManager.class).stop();

			if (TaskScheduler.instance.isStarted()) {
				logger.info("Stopping task scheduler...");
				TaskScheduler.instance.shutdown();
			}
			
			// Only close the session factory if it has been created
			if (injector.getProvider(SessionFactoryProvider.class).get().isCreated()) {
				logger.info("Closing session factory...");
				getInstance(SessionFactory.class).close();
			} 
			
			// DriverManager keeps drivers in a static registry; deregistering each one visible to
			// this class removes those references when the node stops.
			Enumeration<Driver> drivers = DriverManager.getDrivers();
			while (drivers.hasMoreElements()) {
				DriverManager.deregisterDriver(drivers.nextElement());
			}
	
			// Remove the lock file of the sample H2 database
			File h2lock = new File(getInstallDir(), "sampledb/quickbuild.lock.db");
			// Deleting the sample database lock file lets the next start open that database
			// without finding a stale lock.
			if (h2lock.exists())
				FileUtils.deleteFile(h2lock);
			
			// Jetty stops last, so HTTP endpoints keep answering while the earlier teardown runs.
			jettyServer.stop();
			
			if (isServer())
				logger.info("QuickBuild server stopped.");
			else
				logger.info("QuickBuild agent stopped.");
		} catch (Exception e) {
			throw BootstrapUtils.wrapAsUnchecked(e);
		} finally {
			// The write lock is released even when a shutdown step throws.
			stopLock.writeLock().unlock();
		}
	}

	/*
	 * Loads plugin modules from the manifests of the plugin locations.
	 */
	private Map<String, AbstractPluginModule> loadPluginModules() {
		// Keyed by plugin id; the core bundle and the equinoxadapter bundle are not treated as
		// plugins and are skipped.
		Map<String, AbstractPluginModule> pluginModules = new HashMap<>();
		
		for (Map.Entry<String, File> entry: EquinoxAdapter.pluginLocations.entrySet()) {
			String pluginId = entry.getKey();
			
			if (!pluginId.equals("com.welremex.quickbuild") 
					&& !pluginId.equals("com.welremex.quickbuild.equinoxadapter")) {
				Manifest mf = EquinoxAdapter.findManifest(entry.getValue());
				// A plugin location without a manifest fails here with a NullPointerException,
				// before the try block that wraps other errors with the plugin id.
				Preconditions.checkNotNull(mf);
				Attributes attrs = mf.getMainAttributes();
				// The Bundle-Activator class must extend AbstractPluginModule, in which case it is
				// created through its no-argument constructor, or AbstractPlugin, in which case it
				// is wrapped in an anonymous module that returns it; a missing header or any other
				// class throws.
				String moduleClassName = attrs.getValue("Bundle-Activator");
				try {
					if (moduleClassName != null) {
						final Class<?> moduleClass = getClass().getClassLoader().loadClass(moduleClassName);
						
						AbstractPluginModule pluginModule;
						
						if (AbstractPluginModule.class.isAssignableFrom(moduleClass)) {
							pluginModule = (AbstractPluginModule) moduleClass.newInstance();
						} else if (AbstractPlugin.class.isAssignableFrom(moduleClass)) {
							pluginModule = new AbstractPluginModule() {
		
								@SuppressWarnings("unchecked")
								@Override
								protected Class<? extends AbstractPlugin> getPluginClass() {
									return (Class<? extends AbstractPlugin>) moduleClass;
								}
		
							};
						} else {
							throw new RuntimeException("Plugin activator should be defined as a sub class of '" 
									+ AbstractPluginModule.class.getName() + "'.");
						}
	
						pluginModule.setPluginId(pluginId);
						// Name, vendor and version are copied as-is and are null when the manifest
						// lacks the header.
						pluginModule.setPluginName(attrs.getValue("Bundle-Name"));
						pluginModule.setPluginVendor(attrs.getValue("Bundle-Vendor"));
						pluginModule.setPluginVersion(attrs.getValue("Bundle-Version"));
	
						Set<String> dependencies = new HashSet<>(); 
						
						// Parses Require-Bundle by splitting on commas and cutting each entry at
						// ';'; for example, "a.b;bundle-version=\"1.0\", ,c.d" yields {a.b, c.d},
						// with the empty segment skipped and core bundles left out.
						String required = attrs.getValue("Require-Bundle");
						if (required != null) {
							for (String partial: required.split(",")) {
								partial = partial.trim();
								if (partial.length() != 0) {
									int pos = partial.indexOf(';');
									if (pos != -1)
										partial = partial.substring(0, pos).trim();
									
									if (!partial.equals("com.welremex.quickbuild.bootstrap") 
											&& !partial.equals("com.welremex.quickbuild.equinoxadapter") 
											&& !partial.equals("com.welremex.quickbuild")
											&& !partial.equals("com.welremex.quickbuild.libs")) {
										// A required plugin must be present among the plugin
										// locations; otherwise loading stops with an error naming
										// both plugins.
										if (!EquinoxAdapter.pluginLocations.containsKey(partial))
											throw new RuntimeException("Plugin '" + pluginId + " requires non-existant plugin '" + partial + "'");
										dependencies.add(partial);
									}
								}
							}
						}
						pluginModule.setPluginDependencies(dependencies);
						pluginModules.put(pluginId, pluginModule);
					} else {
						throw new RuntimeException("Plugin activator class should be defined as a sub class of '" 
								+ AbstractPluginModule.class.getName() + "'.");
					}
				} catch (Exception e) {
					// Every failure for one plugin, including a missing dependency, is rethrown
					// with that plugin's id and stops loading all plugins.
					throw new RuntimeException("Error loading plugin '" + pluginId + "'.", e);
				}
			}
		}
		return pluginModules;
	}
	
	/**
	 * Agent startup order: Velocity, the node servlet, an optional cloud-token handshake, a
	 * register loop that retries until the server accepts the node, then plugins, file servlets,
	 * scheduled tasks and the connectivity thread. When handleConnectException asks to stop, the
	 * method returns early and nothing after that point is started.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void startAgent() throws Exception {
		logger.info("Starting QuickBuild agent...");

		logger.info("Initializing velocity...");
		// Settings come from asset/velocity.properties, but the file loader path is always forced
		// to the asset directory of this installation.
		Properties props = FileUtils.loadProps(new File(Bootstrap.installDir, "asset/velocity.properties"));
		props.setProperty("file.resource.loader.path", 
				Bootstrap.installDir.getAbsolutePath() + "/asset");
		Velocity.init(props);
		
		// Registered before the connect loops below, so /service/node is already served when the
		// server learns this agent's port.
		NodeServlet servlet = new NodeServlet();
		injector.injectMembers(servlet);
		servletContext.addServlet(new ServletHolder(servlet), "/service/node/*");

		logger.info("Checking node launch data...");
		String cloudAgentToken = null;
		// The first NodeCloud whose launch data starts with the <$CloudNodeUserData$> marker
		// supplies the token, which is the rest of the string after the marker; for example,
		// "<$CloudNodeUserData$>abc" gives "abc". A cloud that throws is logged at trace level and
		// the next one is tried.
		for (NodeCloud each: PluginManager.instance.getSettingIndependentExtensions(NodeCloud.class)) {
			try {
				String nodeLaunchData = each.getNodeLaunchData();
				if (nodeLaunchData != null) {
					if (nodeLaunchData.startsWith("<$CloudNodeUserData$>")) {
						cloudAgentToken = nodeLaunchData.substring("<$CloudNodeUserData$>".length());
						break;
					}
				}
			} catch (Exception e) {
				logger.trace("Unable to get node launch data for " + each.getClass() + ", ignoring...", e);
			}
		}
		
		if (cloudAgentToken != null) {
			Bootstrap.setAgentToken(cloudAgentToken);
			
			// Retries every heartbeatInterval seconds until connect succeeds;
			// handleConnectException may change that interval or request a return.
			while (true) {
				try {
					RemotingProxyFactory factory = new RemotingProxyFactory(Bootstrap.getAgentToken());
					ConnectService connectService = (ConnectService) factory.create(ConnectService.class, Bootstrap.serverUrl + "/service/connect");
					
					ConnectResult connectResult;
					
					// Registers with the HTTP port when Bootstrap has one, otherwise with the SSL
					// port and the SSL flag set to true.
					if (Bootstrap.getPort() != 0)
						connectResult = connectService.connect(getPort(), false, Bootstrap.nodeIp, null, Bootstrap.benchmark, null, null);
					else
						connectResult = connectService.connect(getSSLPort(), true, Bootstrap.nodeIp, null, Bootstrap.benchmark, null, null);
					if (connectResult.getAgentIp() != null)
						Bootstrap.nodeIp = connectResult.getAgentIp();
					// The session token has the form "port:ssl": "8811:true" sets sslPort to 8811
					// and port to 0, while "8811:false" or any non-"true" suffix sets port to 8811
					// and sslPort to 0.
					if (connectResult.getSessionToken() != null) {
						int port = Integer.parseInt(StringUtils.substringBefore(connectResult.getSessionToken(), ":"));
						boolean overSSL = Boolean.parseBoolean(StringUtils.substringAfter(connectResult.getSessionToken(), ":"));
						if (overSSL) {
							this.port = 0;
							this.sslPort = port;
						} else {
							this.port = port;
							this.sslPort = 0;
						}
					}
					
					break;
				} catch (Throwable e) {
					if (handleConnectException(e)) 
						return;
					try {
						// heartbeatInterval is in seconds, so a value of 30 waits 30000 ms before
						// the next attempt.
						Thread.sleep(1000*Bootstrap.heartbeatInterval);
					} catch (InterruptedException e2) {
					}
				}
			}
		}
		
		// The local node carries the cloud token when there is one, so the registration below
		// identifies this as the cloud-launched node.
		GridNode localNode = Grid.instance.getLocalNode();
		if (cloudAgentToken != null)
			localNode.setToken(cloudAgentToken);
		// Same retry policy as the cloud handshake, but this call also sends the host name and the
		// node id.
		while (true) {
			try {
				RemotingProxyFactory factory = new RemotingProxyFactory(Bootstrap.getAgentToken());
				ConnectService connectService = (ConnectService) factory.create(ConnectService.class, Bootstrap.serverUrl + "/service/connect");
				connectService.connect(localNode.getPort(), localNode.isOverSSL(), localNode.getIp(), 
						localNode.getHostName(), localNode.getBenchmark(), localNode.getId(), null);
				break;
			} catch (Throwable e) {
				if (handleConnectException(e)) 
					return;
				try {
					Thread.sleep(1000*Bootstrap.heartbeatInterval);
				} catch (InterruptedException e2) {
				}
			}
		}

		logger.info("Starting plugins...");
		// Plugins start only after the server has accepted the node.
		getInstance(PluginManager.class).start();
		
		GridNode agentNode = Grid.instance.getLocalNode();
		// Each populator adds its entries to the local node's extra characteristics once plugins
		// are running.
		for (NodeCharacteristicsPopulator each: PluginManager.instance.getExtensions(NodeCharacteristicsPopulator.class)) {
			each.populate(agentNode.getCharacteristics().getExtraCharacteristics());
		}

		FileTransferServlet fileTransferServlet = new FileTransferServlet();
		injector.injectMembers(fileTransferServlet);
		servletContext.addServlet(new ServletHolder(fileTransferServlet), "/file_transfer/*");
		
		DownloadServlet downloadServlet = new DownloadServlet();
		injector.injectMembers(downloadServlet);
		servletContext.addServlet(new ServletHolder(downloadServlet), "/download/*");
		
		BatchDownloadServlet batchDownloadServlet = new BatchDownloadServlet();
		injector.injectMembers(batchDownloadServlet);
		servletContext.addServlet(new ServletHolder(batchDownloadServlet), "/batch_download/*");
		
		// These objects are scheduled as tasks themselves; the server schedules the same three
		// along with more.
		TaskScheduler.instance.schedule(LivelogManager.instance);
		TaskScheduler.instance.schedule(NodeService.instance);
		TaskScheduler.instance.schedule(Grid.instance);
		
		// Only the agent raises this thread to maximum priority; the server's connectivity thread
		// keeps the default.
		agentConnectivityThread = new Thread(new AgentConnectivityTask());
		agentConnectivityThread.setPriority(Thread.MAX_PRIORITY);
		agentConnectivityThread.start();
		
		logger.info("QuickBuild agent started.");
	}

	/**
	 * With a boot action set, runs it on a new thread and returns at once: the action receives
	 * this object, any Throwable it throws is stored on it, and notify wakes a thread waiting on
	 * the action's monitor. Without one, it performs the full server startup, which may block
	 * while setup wizard steps are pending.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void startServer() throws Exception {
		logger.info("Starting QuickBuild server...");
		final BootAction bootAction = Bootstrap.bootAction;
		if (bootAction != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						bootAction.execute(Quickbuild.this);
					} catch (Throwable e) {
						bootAction.setException(e);
					}
					// notify must be called while holding the action's monitor, and the exception
					// is stored first, so a waiter that wakes up can read it.
					synchronized (bootAction) {
						bootAction.notify();
					}
				}
				
			}).start();
		} else {
			logger.info("Initializing velocity...");
			Properties props = FileUtils.loadProps(new File(Bootstrap.installDir, "asset/velocity.properties"));
			props.setProperty("file.resource.loader.path", 
					Bootstrap.installDir.getAbsolutePath() + "/asset");
			Velocity.init(props);

			// Replaces the process-wide https Protocol used by commons-httpclient with one built
			// on TrustAllSSLSocketFactory4HC, with 443 as its default port.
			Protocol.registerProtocol("https", 
					new Protocol("https", TrustAllSSLSocketFactory4HC.getDefault(), 443));			

			// Each call creates its own AssetServlet holder for one static path prefix.
			servletContext.addServlet(AssetServlet.class, "/images/*");
			servletContext.addServlet(AssetServlet.class, "/jquery/*");
			servletContext.addServlet(AssetServlet.class, "/codemirror/*");
			servletContext.addServlet(AssetServlet.class, "/datetimepicker/*");
			servletContext.addServlet(AssetServlet.class, "/ckeditor/*");
			servletContext.addServlet(AssetServlet.class, "/scripts/*");
			servletContext.addServlet(AssetServlet.class, "/styles/*");
			servletContext.addServlet(AssetServlet.class, "/robots.txt");
			servletContext.addServlet(AssetServlet.class, "/asset/*");
			// Each asset pack registers its own handlers on the same context.
			for (AssetPack pack: BasePage.ASSET_PACKS) { 
				pack.registerHandler(servletContext);
			}
			
			// "/" is the servlet default mapping, so Wicket with gzip gets every request that no
			// more specific mapping above or below claims.
			servletContext.addServlet(new ServletHolder(new GzipServletWrapper(getInstance(WicketServlet.class))), "/");
			
			logger.info("Checking data version...");
			
			// A null data version from the database is not treated as a mismatch; any other value
			// must equal the application's version, or startup stops.
			String version = MigrationHelper.getVersion(MainMigrator.class);
			String dataVersion = DbUtils.getDataVersion();
			if (dataVersion != null && !dataVersion.equals(version)) {
				throw new QuickbuildException("Data version mismatch (database data version:" + dataVersion 
						+ ", application data version:" + version + "). Please follow instructions in the upgrade guide to upgrade the database.");
			}		
			
			logger.info("Checking data...");

			setupSteps.addAll(DataManager.instance.initialize());
			if (!setupSteps.isEmpty()) {
				String url;
				if (getPort() != 0)
					url = "http://" + InetAddress.getLocalHost().getHostName() + ":" + getPort();
				else
					url = "https://" + InetAddress.getLocalHost().getHostName() + ":" + getSSLPort();
				
				logger.warn("Please point your browser to '" + url + "' to set up the server");
				do {
					Thread.sleep(100);
				} while (!setupSteps.isEmpty());
			}
			
			logger.info("Initializing caches...");
			// Caches are initialised before plugins start.
			CacheManager.instance.initialize();
			
			logger.info("Starting plugins...");
			getInstance(PluginManager.class).start();
			
			GridNode serverNode = Grid.instance.getLocalNode();
			for (NodeCharacteristicsPopulator each: PluginManager.instance.getExtensions(NodeCharacteristicsPopulator.class)) {
				each.populate(serverNode.getCharacteristics().getExtraCharacteristics());
			}
			
			// Each servlet gets its injected members before registration, so its fields are set
			// before it serves a request.
			Servlet servlet = new NodeServlet();
			injector.injectMembers(servlet);
			servletContext.addServlet(new ServletHolder(servlet), "/service/node/*");
			
			servlet = new FileTransferServlet();
			injector.injectMembers(servlet);
			servletContext.addServlet(new ServletHolder(servlet), "/file_transfer/*");
			
			servlet = new DownloadServlet();
			injector.injectMembers(servlet);
			servletContext.addServlet(new ServletHolder(servlet), "/download/*");
			
			servlet = new BatchDownloadServlet();
			injector.injectMembers(servlet);
			servletContext.addServlet(new ServletHolder(servlet), "/batch_download/*");
			
			servlet = new ChartServlet();
			injector.injectMembers(servlet);
			servletContext.addServlet(new ServletHolder(servlet), "/chart/*");
			
			servlet = new ConnectServlet();
			injector.injectMembers(servlet);
			servletContext.addServlet(new ServletHolder(servlet), "/service/connect/*");
			
			servlet = new AgentUpdateServlet();
			injector.injectMembers(servlet);
			servletContext.addServlet(new ServletHolder(servlet), "/agent_update/*");
			
			servlet = new ServerServlet();
			injector.injectMembers(servlet);
			servletContext.addServlet(new ServletHolder(servlet), "/service/server/*");
			
			// RestServlet is not member-injected here; its holder names the JAX-RS Application
			// class through the javax.ws.rs.Application init parameter.
			servlet = new RestServlet();
			ServletHolder restHolder = new ServletHolder(servlet);
			restHolder.setInitParameter("javax.ws.rs.Application", "com.welremex.quickbuild.rest.RestModule");
			servletContext.addServlet(restHolder, "/rest/*");
			
			// Log request responses are gzip-wrapped like the Wicket UI.
			servlet = new LogRequestServlet();
			injector.injectMembers(servlet);
			servletContext.addServlet(new ServletHolder(new GzipServletWrapper(servlet)), "/log_request/*");

			servlet = new RssFeedServlet();
			injector.injectMembers(servlet);
			servletContext.addServlet(new ServletHolder(servlet), "/rss_feed/*");
			
			logger.info("Starting build engine...");
			// The build engine starts before alerts and before any tasks are scheduled.
			BuildEngine.instance.startup();

			logger.info("Starting alert service...");
			AlertManager.instance.start();
			
			// A scheduling failure is only logged, so the background threads below still start and
			// the server still reports as started.
			try {
				logger.info("Scheduling system tasks...");
				TaskScheduler.instance.schedule(ChartManager.instance);

				TaskScheduler.instance.schedule(CacheManager.instance);
				
				TaskScheduler.instance.schedule(LivelogManager.instance);
				
				TaskScheduler.instance.schedule(NodeService.instance);
				
				TaskScheduler.instance.schedule(Grid.instance);
				
				TaskScheduler.instance.schedule(BuildEngine.instance);
				// Calls terminateIdleBuildAgents on a periodical schedule with a repeat interval
				// of "60".
				TaskScheduler.instance.schedule(new SchedulableTask() {
					
					@Override
					public void execute() {
						BuildEngine.instance.terminateIdleBuildAgents();
					}
					
					@Override
					public Schedule getSchedule() {
						PeriodicalSchedule schedule = new PeriodicalSchedule();
						schedule.setRepeatInterval("60");
						return schedule;
					}
					
				});
 
				// System care and data backup register their own schedules.
				SystemCareTask.schedule();
				
				DataManager.instance.scheduleBackup();

				logger.info("Scheduling builds...");
				BuildEngine.instance.scheduleAll();
			} catch (Exception e) {
				logger.error("Error scheduling tasks...", e);
			}
			
			// stop interrupts both threads and waits for them to exit.
			agentConnectivityThread = new Thread(new AgentConnectivityTask());
			agentConnectivityThread.start();
			cloudProfileTestThread = new Thread(new ProfileTestTask());
			cloudProfileTestThread.start();
			logger.info("QuickBuild server started.");
			logger.info("You can now point browser to '" + getUrl() + "' to access the server.");
			
			// Any value of the reset property triggers this: the root user's password is replaced
			// by the hash of a fixed value, its authenticator is cleared and the user is saved.
			if (System.getProperty("reset") != null) {
				User root = UserManager.instance.load(User.ROOT_ID);
				root.setPassword(StringUtils.hash("12345"));
				root.setAuthenticator(null);
				UserManager.instance.save(root);
				logger.warn("Password of root user '" + root.getName() + "' has been reset to '12345'.");
			}
		}
	}
	
	/**
	 * Null until start has run on this node.
	 */
	public static Quickbuild getInstance() {
		return instance;
	}
	
	/**
	 * Delegates to the static injector and so fails before start has assigned it.
	 */
	public static <T> T getInstance(Class<T> clazz) {
		return injector.getInstance(clazz);
	}
	
	/**
	 * Throws on an agent, where startAgent never initialises the cache manager.
	 */
	public static CacheManager getCacheManager() {
		if (!Bootstrap.isServer()) 
			throw new QuickbuildException("Cache manager can only be used at server side.");
		return getInstance(CacheManager.class);
	}

	@ScriptApi("Get URL of the QuickBuild server.")
	public String getUrl() {
		String url = SettingManager.instance.getSystemSetting().getUrl();
		if (url != null) {
			url = StringUtils.stripEnd(url, "/");
		} else {
			if (getPort() != 0) 
				url = "http://" + Bootstrap.getHostName() + ":" + getPort();
			else
				url = "https://" + Bootstrap.getHostName() + ":" + getSSLPort();
		}
		return url;
	}

	@ScriptApi("Get host name of the node.")
	public String getHostName() {
		return Bootstrap.getHostName();
	}

	@ScriptApi("Get IP address of the node.")
	public String getIp() {
		return Bootstrap.nodeIp;
	}

	/**
	 * The port field wins when non-zero, as after a cloud connect; otherwise Bootstrap's
	 * configured port is returned.
	 */
	@ScriptApi("Get port number of the node.")
	public int getPort() {
		if (port != 0)
			return port;
		return Bootstrap.getPort();
	}

	@ScriptApi("Get SSL port number of the node.")
	public int getSSLPort() {
		// Same override rule as getPort, using sslPort.
		if (sslPort != 0)
			return sslPort;
		return Bootstrap.getSSLPort();
	}

	@ScriptApi("Whether or not current node is an agent node.")
	public boolean isAgent() {
		return Bootstrap.isAgent();
	}

	@ScriptApi("Whether or not current node is an user agent node.")
	public boolean isUserAgent() {
		return Bootstrap.isUserAgent();
	}

	@ScriptApi("Whether or not current node is a build agent node.")
	public boolean isBuildAgent() {
		return Bootstrap.isBuildAgent();
	}
	
	@ScriptApi("Whether or not current node is server node.")
	public boolean isServer() {
		return Bootstrap.isServer();
	}

	/**
	 * Returns the live list, so removing steps here is what releases the wait in startServer.
	 */
	public List<WizardStep> getSetupSteps() {
		return setupSteps;
	}
	
	@ScriptApi("Get URL displaying the server log")
	public String getLogUrl() {
		return getUrl() + "/log";
	}
	
	/**
	 * Becomes true only when start completes; the self-update restart path never sets it.
	 */
	public boolean isSystemReady() {
		return systemReady;
	}
	
	/**
	 * Fills the caller's array, which needs at least two slots: the application version in slot 0
	 * and the database data version in slot 1, which may be null.
	 */
	public void getVersion(String[] version) {
		version[0] = MigrationHelper.getVersion(MainMigrator.class);
		version[1] = DbUtils.getDataVersion();
	}

	public void exportData(File toDir) {
		// Exports with all four boolean options of DataManager.exportData set to false.
		DataManager.instance.exportData(toDir, false, false, false, false);
	}
	
	public void importData(File fromDir) {
		DataManager.instance.importData(fromDir);
	}
	
	public void migrateData(File dataDir) {
		MainMigrator.migrate(dataDir);
	}
	
	public void clearDatabase() {
		DataManager.instance.clearDatabase();
	}

	public void migrateQb1(File qb1Dir, File dataDir, File storageDir) {
		// Converts the old installation into dataDir first, then runs the main migrator on that
		// same directory.
		Qb1Migrator.toVersion1(qb1Dir, dataDir, storageDir);
		MainMigrator.migrate(dataDir);
	}

	@ScriptApi("Get the global storage directory.")
	public File getStorageDir() {
		// A server reads the storage path from the cached system setting; an agent always uses the
		// storage directory under its install directory.
		if (isServer())
			return new File(CacheManager.instance.getSystemSetting().getStoragePath());
		else
			return new File(Bootstrap.installDir, "storage");
	}

	@ScriptApi("Get the global workspace directory.")
	public File getWorkspaceDir() {
		return new File(Bootstrap.installDir, "workspace");
	}	

	@ScriptApi("Get installation directory of QuickBuild application. If called at agent side, this directory returns installation directory of agent.")
	public File getInstallDir() {
		return Bootstrap.installDir;
	}
	
	@ScriptApi("Get configuration manager which responsible for loading configurations.")
	public ConfigurationManager getConfigurationManager() {
		return ConfigurationManager.instance;
	}
	
	@ScriptApi("Get agent manager which is used to manage build and user agents.")
	public AgentManager getAgentManager() {
		return AgentManager.instance;
	}
	
	@ScriptApi("Get build manager which responsible for loading builds.")
	public BuildManager getBuildManager() {
		return BuildManager.instance;
	}
	
	@ScriptApi("Get build engine instance.")
	public BuildEngine getBuildEngine() {
		return BuildEngine.instance;
	}

	@ScriptApi("Get script engine.")
	public ScriptEngine getScriptEngine() {
		return ScriptEngine.instance;
	}
	
	@ScriptApi("Get user manager which manages users.")
	public UserManager getUserManager() {
		return UserManager.instance;
	}
	
	@ScriptApi("Get group manager which manages groups.")
	public GroupManager getGroupManager() {
		return GroupManager.instance;
	}
	
	@ScriptApi("Get membership manager.")
	public MembershipManager getMembershipManager() {
		return MembershipManager.instance;
	}
	
	@ScriptApi("Get authorization manager.")
	public AuthorizationManager getAuthorizationManager() {
		return AuthorizationManager.instance;
	}

	@ScriptApi("Get configuration by path name. Null if not found.")
	public Configuration getConfiguration(String pathName) {
		return ConfigurationManager.instance.get(pathName);
		
	}

	@ScriptApi("Get plugin instance with the name containing specified string in case insensitive mode. Null if not found.")	
	public Plugin getPlugin(String pluginShortName) {
		// Returns the first plugin, in PluginManager order, whose name contains the argument
		// ignoring case; "git" would match "Git Repository", and a null argument throws
		// NullPointerException.
		for (Plugin plugin: PluginManager.instance.getPlugins()) {
			if (plugin.getName().toLowerCase().contains(pluginShortName.toLowerCase()))
				return plugin;
		}
		return null;
	}
	
	public static ServerService getServerService() {
		// Without a server URL, the locally bound ServerService is returned; otherwise a remote
		// proxy to /service/server authenticated with the agent token.
		if (Bootstrap.serverUrl == null)
			return Quickbuild.getInstance(ServerService.class);
		else {
			RemotingProxyFactory factory = new RemotingProxyFactory(Bootstrap.getAgentToken());
			return factory.create(ServerService.class, Bootstrap.serverUrl, "/service/server");
		}
	}

	/**
	 * Callers take the read lock to keep stop's final teardown from running while they work.
	 */
	public ReadWriteLock getStopLock() {
		return stopLock;
	}

	/**
	 * Supplies no extensions; getExtensions returns null rather than an empty array.
	 */
	public static class DefaultPlugin extends AbstractPlugin {
		@Override
		public Object[] getExtensions() {
			return null;
		}
	}
	
	/**
	 * Rejects HTTP TRACE requests.
	 */
	public static class DisableTraceFilter implements Filter {

		@Override
		public void destroy() {
		}

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			HttpServletResponse httpResponse = (HttpServletResponse) response;

			// When the keepAlive system property is "false", every response carries Connection:
			// close, so each connection ends after one request.
			if("false".equals(System.getProperty("keepAlive")))
				httpResponse.setHeader("Connection", "close");
			
			// TRACE gets a 405 and never reaches the servlets; every other method passes down the
			// chain.
			if (httpRequest.getMethod().equals("TRACE")) {
				httpResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			} else {
				chain.doFilter(request, response);
			}			
		}

		@Override
		public void init(FilterConfig filterConfig) throws ServletException {
		}
		
	}

	/**
	 * Downloads only when the class file is missing and creates its parent directories first. A
	 * failed download deletes any partial file and rethrows, which aborts start.
	 */
	private boolean updateBootstrapClass(String classFilePath) {
		File classFile = new File(Bootstrap.getPluginsDir(), "com.welremex.quickbuild.bootstrap/" + classFilePath);
		if (!classFile.exists()) {
			FileUtils.createDir(classFile.getParentFile());
			logger.info("Updating bootstrap class '" + classFilePath + "'...");
			try {
				String url = Bootstrap.serverUrl + "/agent_update" 
						+ "/plugins/com.welremex.quickbuild.bootstrap/" + classFilePath;
				
				BootstrapUtils.download(url, Bootstrap.getAgentToken(), classFile);
				return true;
			} catch (Throwable e) {
				if (classFile.exists())
					BootstrapUtils.deleteFile(classFile);
				throw BootstrapUtils.wrapAsUnchecked(e);
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns true when log4j2.xml was created or changed. The first download also deletes the old
	 * log4j.properties; later runs download the server copy to a temp file, compare texts and
	 * overwrite only on a difference, and the temp file is removed in finally either way.
	 */
	public boolean updateLog4jConf() {
		File log4j2ConfigFile = new File(Bootstrap.getConfigDir(), "log4j2.xml"); 
		if (!log4j2ConfigFile.exists()) {
			BootstrapUtils.download(Bootstrap.serverUrl + "/agent_update" + "/conf/log4j2.xml", 
					Bootstrap.getAgentToken(), log4j2ConfigFile);
			
			// Remove log4j.properties when upgrading
			BootstrapUtils.deleteFile(new File(Bootstrap.getConfigDir(), "log4j.properties"));
			return true;
		} else {
			File tempFile = FileUtils.createTempFile("log4j2");
			try {
				BootstrapUtils.download(Bootstrap.serverUrl + "/agent_update" + "/conf/log4j2.xml", 
						Bootstrap.getAgentToken(), tempFile);
				String serverContent = FileUtils.readFileAsString(tempFile);
				String agentContent = FileUtils.readFileAsString(log4j2ConfigFile);
				if (serverContent.equals(agentContent)) {
					return false;
				} else {
					FileUtils.copyFile(tempFile, log4j2ConfigFile);
					return true;
				}
			} finally {
				FileUtils.deleteFile(tempFile);
			}
		}
	}
	
	/**
	 * Returns true only when the jar was missing and has been downloaded; an existing jar is left
	 * alone and no config file is touched.
	 */
	private boolean updateBootstrapLib(String libName, String replacePattern) {
		File libFile = new File(Bootstrap.getPluginsDir(), "com.welremex.quickbuild.bootstrap/lib/" + libName);
		if (!libFile.exists()) {
			logger.info("Updating bootstrap lib '" + libName + "'...");
			try {
				String url = Bootstrap.serverUrl + "/agent_update" 
						+ "/plugins/com.welremex.quickbuild.bootstrap/lib/" + libName;
				BootstrapUtils.download(url, Bootstrap.getAgentToken(), libFile);
			} catch (Throwable e) {
				if (libFile.exists())
					BootstrapUtils.deleteFile(libFile);
				throw BootstrapUtils.wrapAsUnchecked(e);
			}
			
			// The pattern names wrapper.conf and the bin/config.* scripts; replacePattern is a
			// regex and libName its replacement, and .sh files get their execute bit set again
			// after the rewrite.
			for (File file: FileUtils.listFiles(Bootstrap.installDir, "conf/wrapper.conf, bin/config.*")) {
				String content = FileUtils.readFileAsString(file);
				FileUtils.writeFile(file, content.replaceAll(replacePattern, libName));
				if (file.getName().endsWith(".sh"))
					file.setExecutable(true);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes the jar only from the classpath files and leaves the jar itself in place.
	 */
	private void removeBootstrapLibReference(String libName) {
		logger.info("Removing bootstrap lib reference '" + libName + "'...");
		
		File agentConfigFile = new File(Bootstrap.getConfigDir(), "wrapper.conf");
		List<String> agentConfigLines = FileUtils.readFileAsLines(agentConfigFile);
		Iterator<String> it = agentConfigLines.iterator();
		// Deletes whole wrapper.conf lines that mention the jar's path.
		while (it.hasNext()) {
			if (it.next().contains("../plugins/com.welremex.quickbuild.bootstrap/lib/" + libName)) 
				it.remove();
		}
		FileUtils.writeFile(agentConfigFile, agentConfigLines);
		
		File configShFile = new File(Bootstrap.installDir, "bin/config.sh");
		String configSh = FileUtils.readFileAsString(configShFile);
		FileUtils.writeFile(configShFile, 
				configSh.replaceAll(":../plugins/com.welremex.quickbuild.bootstrap/lib/" + libName, ""));
		configShFile.setExecutable(true);
		
		File configBatFile = new File(Bootstrap.installDir, "bin/config.bat");
		String configBat = FileUtils.readFileAsString(configBatFile);
		// Removes the ;"%_REALPATH%path" segment from the batch classpath.
		FileUtils.writeFile(configBatFile, configBat.replaceAll(
				";\"%_REALPATH%../plugins/com.welremex.quickbuild.bootstrap/lib/" + libName + "\"", ""));
	}
	
	/**
	 * Add a bootstrap lib and return true if the lib is added
	 */
	private boolean addBootstrapLib(String libName) {
		File libFile = new File(Bootstrap.getPluginsDir(), "com.welremex.quickbuild.bootstrap/lib/" + libName);
		if (!libFile.exists()) {
			logger.info("Adding bootstrap lib '" + libName + "'...");
			try {
				String url = Bootstrap.serverUrl + "/agent_update" 
						+ "/plugins/com.welremex.quickbuild.bootstrap/lib/" + libName;
				BootstrapUtils.download(url, Bootstrap.getAgentToken(), libFile);
			} catch (Throwable e) {
				if (libFile.exists())
					BootstrapUtils.deleteFile(libFile);
				throw BootstrapUtils.wrapAsUnchecked(e);
			}
			
			File agentConfigFile = new File(Bootstrap.getConfigDir(), "wrapper.conf");
			List<String> agentConfigLines = FileUtils.readFileAsLines(agentConfigFile);
			// A classpath line is added only when no wrapper.conf line mentions the name; its
			// index is the number of entries in the lib directory plus 10, so 12 entries after the
			// download give wrapper.java.classpath.22.
			if (!agentConfigLines.stream().anyMatch(it->it.contains(libName))) {
				int libIndex = new File(Bootstrap.getPluginsDir(), "com.welremex.quickbuild.bootstrap/lib").list().length + 10;
				agentConfigLines.add("wrapper.java.classpath." + libIndex + "=../plugins/com.welremex.quickbuild.bootstrap/lib/" + libName);
			} 
			FileUtils.writeFile(agentConfigFile, agentConfigLines);
			
			File configBatFile = new File(Bootstrap.installDir, "bin/config.bat");
			String configBat = FileUtils.readFileAsString(configBatFile);
			// Inserts the jar right after the bootstrap directory entry; if that exact text is
			// missing from config.bat, the file is written back unchanged.
			configBat = StringUtils.replace(configBat, "\"%_REALPATH%../plugins/com.welremex.quickbuild.bootstrap\";", 
					"\"%_REALPATH%../plugins/com.welremex.quickbuild.bootstrap\";\"%_REALPATH%../plugins/com.welremex.quickbuild.bootstrap/lib/" + libName + "\";");  
			FileUtils.writeFile(configBatFile, configBat);
			
			File configShFile = new File(Bootstrap.installDir, "bin/config.sh");
			String configSh = FileUtils.readFileAsString(configShFile);
			// Same insertion for config.sh, using ':' as separator, then restores the execute bit.
			configSh = StringUtils.replace(configSh, "../plugins/com.welremex.quickbuild.bootstrap:", 
					"../plugins/com.welremex.quickbuild.bootstrap:../plugins/com.welremex.quickbuild.bootstrap/lib/" + libName + ":");			
			FileUtils.writeFile(configShFile, configSh);
			configShFile.setExecutable(true);
			return true;
		} else {
			return false;
		}
	}

	public Server getJettyServer() {
		return jettyServer;
	}
	
	/**
	 * Returns true when it has requested a restart. The heartbeat interval is updated first in
	 * every case. A changed agent IP restarts the agent. A changed server token restarts it when
	 * agent files are out of date or when the jar sets differ; when they match, the new token is
	 * adopted and false returned.
	 */
	public boolean processConnectResult(ConnectResult connectResult) {
		Bootstrap.heartbeatInterval = connectResult.getHeartbeatInterval();
		if (!connectResult.getAgentIp().equals(Bootstrap.nodeIp)) {
			logger.warn("Agent ip address is changed (previous: {}, current: {}), restarting...", Bootstrap.nodeIp, connectResult.getAgentIp());
			Bootstrap.restart();
			return true;
		} else if (!connectResult.getServerToken().equals(Bootstrap.serverToken)) {
			logger.info("Server restarted, checking for updates...");
			if (AgentUpdater.isOutOfDate()) {
				logger.warn("Agent files are out of date, restarting agent to sync with server...");
				Bootstrap.restart();
				return true;
			} else {
				RemotingProxyFactory factory = new RemotingProxyFactory(Bootstrap.getAgentToken());
				ConnectService service = factory.create(ConnectService.class, Bootstrap.serverUrl, "/service/connect");
				
				Set<String> serverBootstrapLibs = service.getFiles("plugins/com.welremex.quickbuild.bootstrap/lib", ".jar").keySet();
				// wrapper.jar is excluded from both sets, so only the other bootstrap jars have to
				// match.
				serverBootstrapLibs.remove("wrapper.jar");
				
				Set<String> agentBootstrapLibs = new HashSet<>();
				for (File file: new File(Bootstrap.installDir, "plugins/com.welremex.quickbuild.bootstrap/lib").listFiles()) {
					if (file.getName().endsWith(".jar") && !file.getName().equals("wrapper.jar"))
						agentBootstrapLibs.add(file.getName());
				}

				// The sets are compared by name only; a jar present on both sides with different
				// content counts as in sync.
				if (!serverBootstrapLibs.equals(agentBootstrapLibs)) {
					logger.warn("Agent files are out of date, restarting agent to sync with server...");
					Bootstrap.restart();
					return true;
				} else {
					logger.info("Agent files are in sync.");
					Bootstrap.serverToken = connectResult.getServerToken();
					return false;
				}
			}
		} else {
			return false;
		}
	}
	
	/**
	 * A true result tells the connect loops to stop retrying. Authentication and access-denied
	 * errors end the process with status 1 on a user agent. On other nodes, an access-denied
	 * payload is handled as a connect result or as a new heartbeat interval, and every other error
	 * is just logged so the loop retries.
	 */
	public boolean handleConnectException(Throwable e) {
		AuthenticationException authenticationException = BootstrapUtils.extractException(e, AuthenticationException.class);
		if (authenticationException != null) {
			logger.error("Error connecting server: " + authenticationException.getMessage());
			if (isUserAgent()) {
				System.exit(1);
				return true;
			} else {
				return false;
			}
		} else {
			AccessDeniedException accessDeniedException = BootstrapUtils.extractException(e, AccessDeniedException.class);
			if (accessDeniedException != null) {
				logger.error("Error connecting server: " + accessDeniedException.getMessage());
				if (isUserAgent()) {
					System.exit(1);
					return true;
				} else if (accessDeniedException.getPayload() instanceof ConnectResult) {
					// The result is whatever processConnectResult returns, so a requested restart
					// also ends the retry loop.
					return processConnectResult((ConnectResult) accessDeniedException.getPayload());
				} else if (accessDeniedException.getPayload() instanceof Integer) {
					// An Integer payload replaces the heartbeat interval, which the caller's next
					// sleep uses.
					Bootstrap.heartbeatInterval = (Integer) accessDeniedException.getPayload();
					return false;
				} else {
					return false;
				}
			} else {
    			logger.error("Error connecting server.", e);
    			return false;
			}
		}
	}

	/**
	 * Throws on a server; on an agent, returns the flag set through setConnected.
	 */
	public boolean isConnected() {
		if (isServer())
			throw new UnsupportedOperationException("This can only be called from agent.");
		else
			return connected;
	}
	
	/**
	 * Agent-only, like isConnected.
	 */
	public void setConnected(boolean connected) {
		if (isServer())
			throw new UnsupportedOperationException("This can only be called from agent.");
		else
			this.connected = connected;
	}
	
	/**
	 * Returns the shared unbounded pool, so each submitted task runs at once on its own thread or
	 * on an idle one.
	 */
	public ExecutorService getExecutor() {
		return executor;
	}
}
