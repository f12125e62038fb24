package com.welremex.quickbuild.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test code only: one server for all tests of a run. It copies the install directory the build made to
 * target/it-install (fresh database, port 8899 or the system property it.port), starts it through TryServer (which hands the cache a community
 * licence), walks the first-run setup over HTTP (admin account "admin"/"secret", system and email settings) and
 * waits until the licence is in. rest(...) calls the REST API as the admin with basic auth. plain() is a second
 * server (target/it-plain, the port below) started as bin/server.sh starts it, with no licence.
 */
public class TestServer {

	public static final String ADMIN = "admin", PASSWORD = "secret";
	
	private static TestServer instance, plain;
	
	public final String url;
	
	public final File installDir;
	
	private final ProcessBuilder builder;
	
	private final String startedMark;
	
	private Process process;
	
	public static synchronized TestServer get() throws Exception {
		if (instance == null)
			instance = new TestServer("it", Integer.getInteger("it.port", 8899), true);
		return instance;
	}
	
	/** Deletes the children of root that tests added to the shared server (all but ~maintenance). */
	static synchronized void removeAddedConfigurations() throws IOException {
		if (instance == null)
			return;
		String children = instance.rest("GET", "/configurations?parent_id=1", null);
		for (String each: children.split("<com.welremex.quickbuild.model.Configuration>")) {
			String id = between(each, "<id>", "</id>");
			if (id != null && !"~maintenance".equals(between(each, "<name>", "</name>")))
				instance.rest("DELETE", "/configurations/" + id, null);
		}
	}
	
	public static synchronized TestServer plain() throws Exception {
		if (plain == null)
			plain = new TestServer("it-plain", Integer.getInteger("it.port", 8899) - 1, false);
		return plain;
	}
	
	private TestServer(String name, int port, boolean licensed) throws Exception {
		url = "http://localhost:" + port;
		File target = new File("target").getAbsoluteFile();
		installDir = new File(target, name + "-install");
		File storageDir = new File(target, name + "-storage");
		exec(target, "rm", "-rf", installDir.getPath(), storageDir.getPath());
		exec(target, "cp", "-r", new File(target, "../../install").getCanonicalPath(), installDir.getPath());
		exec(installDir, "rm", "-rf", "sampledb", "logs");
		File nodeProps = new File(installDir, "conf/node.properties");
		String props = new String(Files.readAllBytes(nodeProps.toPath()), StandardCharsets.UTF_8);
		Files.write(nodeProps.toPath(), props.replaceAll("(?m)^port=.*$", "port=" + port).getBytes(StandardCharsets.UTF_8));
		File logs = new File(installDir, "logs");
		logs.mkdirs();
		
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-XX:+IgnoreUnrecognizedVMOptions", "-Dguice_custom_class_loading=OFF"));
		for (String each: new String[]{"java.base/java.lang", "java.base/java.util", "java.base/java.text",
				"java.base/java.lang.reflect", "java.base/java.io", "java.base/java.net", "java.desktop/java.awt.font",
				"java.xml/com.sun.org.apache.xerces.internal.parsers", "jdk.management/com.sun.management.internal"})
			command.add("--add-opens=" + each + "=ALL-UNNAMED");
		String testClasses = new File(TestServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		command.addAll(Arrays.asList("-cp", "../plugins/com.welremex.quickbuild.bootstrap:../plugins/com.welremex.quickbuild.libs/*:"
				+ testClasses, licensed?TryServer.class.getName():"com.welremex.quickbuild.bootstrap.Bootstrap"));
		builder = new ProcessBuilder(command).directory(new File(installDir, "bin")).redirectErrorStream(true);
		builder.redirectOutput(new File(logs, "console.log"));
		startedMark = licensed?"community licence handed":"QuickBuild server started";
		process = builder.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				process.destroy();
			}
		});
		CookieHandler.setDefault(new CookieManager());
		
		waitFor("Set Up Administrator Account", 180);
		Page page = Page.open(url + "/");
		page = page.submit(ADMIN, PASSWORD, PASSWORD, "Admin", "admin@localhost");
		page = page.submit(url, storageDir.getPath());
		page = page.submit("localhost", "25", "false", "", "");
		waitUntilStarted();
	}
	
	private void waitUntilStarted() throws Exception {
		long deadline = System.currentTimeMillis() + 180000;
		while (!console().contains(startedMark)) {
			if (!process.isAlive() || System.currentTimeMillis() > deadline)
				throw new IllegalStateException("The server did not start:\n" + console());
			Thread.sleep(500);
		}
	}
	
	/** Stops the server as server.sh stop does (SIGTERM) and starts it again on the same database. */
	public void restart() throws Exception {
		process.destroy();
		process.waitFor();
		process = builder.start();
		waitUntilStarted();
	}
	
	public String console() throws IOException {
		return new String(Files.readAllBytes(new File(installDir, "logs/console.log").toPath()), StandardCharsets.UTF_8);
	}
	
	private void waitFor(String text, int seconds) throws Exception {
		for (int i=0; i<seconds*2; i++) {
			try {
				if (Page.open(url + "/").html.contains(text))
					return;
			} catch (IOException e) {
			}
			if (!process.isAlive())
				break;
			Thread.sleep(500);
		}
		throw new IllegalStateException("The server did not answer with '" + text + "':\n" + console());
	}

	private static void exec(File dir, String... command) throws Exception {
		if (new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor() != 0)
			throw new IllegalStateException("Failed: " + Arrays.toString(command));
	}
	
	/** Calls the REST API as the admin; throws with the server's answer when the status is 400 or more. */
	public String rest(String method, String path, String body) throws IOException {
		return call(method, "/rest" + path, "application/xml", body);
	}
	
	/** Calls a path of the server as the admin; throws with the server's answer when the status is 400 or more. */
	public String call(String method, String path, String contentType, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
				(ADMIN + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int status = connection.getResponseCode();
		String answer = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
		if (status >= 400)
			throw new IOException(method + " " + path + ": " + status + " " + answer);
		return answer;
	}
	
	/**
	 * Creates a child of the root configuration with the given steps (elements of step classes with their version
	 * attribute and the fields they need; the first is the master step); returns its id.
	 */
	public long createConfiguration(String name, String... stepXmls) throws IOException {
		StringBuilder steps = new StringBuilder();
		for (String each: stepXmls)
			steps.append("<entry><string>" + between(each, "<name>", "</name>") + "</string>" + each + "</entry>");
		return Long.parseLong(rest("POST", "/configurations", "<com.welremex.quickbuild.model.Configuration><parent>1</parent>"
				+ "<name>" + name + "</name><order>100</order><disabled>false</disabled>"
				+ "<statusDate>2020-01-01 00:00:00.000 UTC</statusDate><stepDOMs>" + steps + "</stepDOMs><pluginSettingDOMs/>"
				+ "<data/><repositoryDOMs/><aggregationDOMs/><variables/><notifications/><promotions/>"
				+ "</com.welremex.quickbuild.model.Configuration>").trim());
	}
	
	/**
	 * Creates a user with the given password and a group of the same name that holds it, may use REST and has the
	 * given permissions on the root configuration; returns the ids of both, for {@link #deleteUser(String[])}.
	 */
	public String[] createUser(String name, String password, String... permissions) throws Exception {
		String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))));
		String user = rest("POST", "/users", "<com.welremex.quickbuild.model.User><name>" + name + "</name><password>" + hash 
				+ "</password><pluginSettingDOMs/></com.welremex.quickbuild.model.User>").trim();
		String group = rest("POST", "/groups", "<com.welremex.quickbuild.model.Group><name>" + name + "</name>"
				+ "<restAccessAllowed>true</restAccessAllowed><pluginSettingDOMs/></com.welremex.quickbuild.model.Group>").trim();
		rest("POST", "/memberships", "<com.welremex.quickbuild.model.Membership><user>" + user + "</user><group>" + group 
				+ "</group></com.welremex.quickbuild.model.Membership>");
		StringBuilder granted = new StringBuilder();
		for (String each: permissions)
			granted.append("<string>" + each + "</string>");
		rest("POST", "/authorizations", "<com.welremex.quickbuild.model.Authorization><configuration>1</configuration><group>" 
				+ group + "</group><permissions>" + granted + "</permissions></com.welremex.quickbuild.model.Authorization>");
		return new String[] {user, group};
	}
	
	public void deleteUser(String[] ids) throws IOException {
		rest("DELETE", "/groups/" + ids[1], null);
		rest("DELETE", "/users/" + ids[0], null);
	}
	
	private static final String STEP_SETTINGS = "<enabled>true</enabled>"
			+ "<executeCondition class=\"com.welremex.quickbuild.setting.step.executecondition.AllPreviousSiblingStepsSuccessful\"/>"
			+ "<nodeMatcher class=\"com.welremex.quickbuild.setting.step.nodematcher.ParentNodeMatcher\"/>"
			+ "<nodePreference class=\"com.welremex.quickbuild.setting.step.nodepreference.PreferLeastLoadedNode\"/>"
			+ "<preExecuteAction class=\"com.welremex.quickbuild.setting.step.executeaction.NoAction\"/>"
			+ "<postExecuteAction class=\"com.welremex.quickbuild.setting.step.executeaction.NoAction\"/>"
			+ "<timeout>0</timeout><disconnectTolerance>0</disconnectTolerance><showLinksInLog>false</showLinksInLog><repetitions/>";
	
	/** XML of a basis plugin command step named master that runs the given command. */
	public static String commandStep(String command) {
		return commandStep("master", command);
	}
	
	/** XML of a basis plugin command step that runs the given command. */
	public static String commandStep(String name, String command) {
		return "<com.welremex.quickbuild.plugin.basis.CommandBuildStep version=\"0.15.0\"><name>" + name + "</name>"
				+ STEP_SETTINGS + "<environmentVariables/><command>" + command.replace("&", "&amp;").replace("<", "&lt;")
				+ "</command></com.welremex.quickbuild.plugin.basis.CommandBuildStep>";
	}
	
	/** XML of a SequentialStep or ParallelStep with the given children. */
	public static String compositeStep(String kind, String name, String... children) {
		StringBuilder names = new StringBuilder();
		for (String each: children)
			names.append("<string>" + each + "</string>");
		String element = "com.welremex.quickbuild.stepsupport." + kind;
		return "<" + element + " version=\"0.15.0.0\"><name>" + name + "</name>" + STEP_SETTINGS + "<childStepNames>" + names 
				+ "</childStepNames><successCondition class=\"com.welremex.quickbuild.setting.step.successcondition."
				+ "AllChildStepsSuccessful\"/><environments/></" + element + ">";
	}
	
	/**
	 * Requests a build of the configuration (with the given variable values, if any) and waits until the request is done; returns the id of the build it made,
	 * or null when the request ended without a build (the engine refused it).
	 */
	public Long runBuild(long configurationId, String... variableNamesAndValues) throws Exception {
		String before = latestBuildId(configurationId);
		String result;
		if (variableNamesAndValues.length == 0) {
			result = rest("GET", "/trigger?configuration_id=" + configurationId, null);
		} else {
			StringBuilder variables = new StringBuilder();
			for (int i=0; i<variableNamesAndValues.length; i+=2)
				variables.append("<entry><string>" + variableNamesAndValues[i] + "</string><string>" 
						+ variableNamesAndValues[i+1] + "</string></entry>");
			result = rest("POST", "/build_requests", "<com.welremex.quickbuild.BuildRequest><configurationId>" + configurationId
					+ "</configurationId><respectBuildCondition>false</respectBuildCondition><variables>" + variables 
					+ "</variables><priority>5</priority><status>WAITING_PROCESS</status></com.welremex.quickbuild.BuildRequest>");
		}
		String requestId = between(result, "<requestId>", "</requestId>");
		for (int i=0; i<600; i++) {
			Thread.sleep(200);
			if (!rest("GET", "/build_requests?configuration_id=" + configurationId, null).contains(requestId)) {
				String after = latestBuildId(configurationId);
				return after == null || after.equals(before)? null: Long.valueOf(after);
			}
		}
		throw new IllegalStateException("Build request " + requestId + " did not finish.");
	}
	
	String latestBuildId(long configurationId) throws IOException {
		try {
			return between(rest("GET", "/latest_builds/" + configurationId, null), "<id>", "</id>");
		} catch (IOException e) {
			return null;
		}
	}
	
	/** The text between the first start and the end after it, or null. */
	public static String between(String text, String start, String end) {
		int from = text.indexOf(start);
		if (from == -1)
			return null;
		from += start.length();
		return text.substring(from, text.indexOf(end, from));
	}
	
	static String read(InputStream in) throws IOException {
		if (in == null)
			return "";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		in.close();
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
	
	/** A Wicket page read over HTTP with the session's cookies; submit fills its bean editor's fields in order. */
	public static class Page {
		
		public final String url, html;

		Page(String url, String html) {
			this.url = url;
			this.html = html;
		}
		
		public static Page open(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			String html = read(connection.getInputStream());
			return new Page(connection.getURL().toString(), html);
		}
		
		public Page submit(String... values) throws IOException {
			Matcher form = Pattern.compile("<form id=\"(\\w+)\" method=\"post\" action=\"([^\"]+)\"").matcher(html);
			if (!form.find())
				throw new IllegalStateException("No form in " + url + ":\n" + html);
			StringBuilder data = new StringBuilder(form.group(1) + "_hf_0=");
			Matcher field = Pattern.compile("name=\"(editor:[^\"]+)\"").matcher(html);
			for (int i=0; field.find(); i++)
				data.append("&").append(URLEncoder.encode(field.group(1), "UTF-8")).append("=")
						.append(URLEncoder.encode(i<values.length?values[i]:"", "UTF-8"));
			data.append("&next=Next");
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), 
					form.group(2).replace("&amp;", "&")).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(data.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			String html = read(connection.getInputStream());
			return new Page(connection.getURL().toString(), html);
		}
		
	}
	
}
