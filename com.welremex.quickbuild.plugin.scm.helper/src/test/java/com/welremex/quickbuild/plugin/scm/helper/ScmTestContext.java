package com.welremex.quickbuild.plugin.scm.helper;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.google.inject.Injector;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.setting.configuration.storage.UseSpecifiedStorage;
import com.welremex.quickbuild.setting.configuration.workspace.UseSpecifiedWorkspace;

/**
 * Runs repositories of the SCM plugins outside the server: the current build belongs to a configuration
 * whose workspace is a given directory, plugin settings are the objects handed in, and every other
 * service the core looks up answers with empty values (interpolation returns the text as it is, and every
 * condition script holds).
 */
public class ScmTestContext implements InvocationHandler {

	private static final Map<Class<?>, Object> settings = new HashMap<>();
	
	private final Object key;

	private ScmTestContext(Object key) {
		this.key = key;
	}
	
	public static Build open(File workspace, Class<?> pluginClass, Object setting) {
		settings.put(pluginClass, setting);
		workspace.mkdirs();
		Bootstrap.installDir = new File(workspace.getParentFile(), "install");
		Bootstrap.getTempDir().mkdirs();
		Quickbuild.injector = (Injector) proxy(Injector.class, null);
		UseSpecifiedWorkspace workspaceSetting = new UseSpecifiedWorkspace();
		workspaceSetting.setPath(workspace.getAbsolutePath());
		UseSpecifiedStorage storageSetting = new UseSpecifiedStorage();
		storageSetting.setPath(new File(workspace.getParentFile(), "storage").getAbsolutePath());
		Configuration configuration = new Configuration();
		configuration.setWorkspaceSetting(workspaceSetting);
		configuration.setStorageSetting(storageSetting);
		Build build = new Build();
		build.setId(1L);
		build.setConfiguration(configuration);
		build.setRequest(new BuildRequest());
		Context.clear();
		Context.push(build);
		return build;
	}
	
	/**
	 * Runs a command in the directory and returns its output; a non-zero exit fails.
	 */
	public static String run(File dir, String... command) throws Exception {
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String output = new String(IOUtils.toByteArray(process.getInputStream()), StandardCharsets.UTF_8);
		if (process.waitFor() != 0)
			throw new AssertionError(String.join(" ", command) + ": " + output);
		return output;
	}
	
	public static void write(File file, String text) throws Exception {
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
	}
	
	private static Object proxy(Class<?> type, Object key) {
		return Proxy.newProxyInstance(ScmTestContext.class.getClassLoader(), new Class<?>[] {type}, new ScmTestContext(key));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Class<?> type = method.getReturnType();
		if (method.getName().equals("getInstance") && args[0] instanceof Class) {
			Class<?> requested = (Class<?>) args[0];
			return requested.isInterface()? proxy(requested, null): requested.newInstance();
		} else if (method.getName().equals("getPlugin") && args[0] instanceof Class) {
			return proxy(type, args[0]);
		} else if (method.getName().equals("getPlugins")) {
			List<Object> plugins = new ArrayList<>();
			for (Class<?> each: settings.keySet())
				plugins.add(proxy(Plugin.class, each));
			return plugins;
		} else if (method.getName().equals("getExtensions") && key != null) {
			return ((Plugin) ((Class<?>) key).newInstance()).getExtensions();
		} else if (method.getName().equals("getSetting") && key != null) {
			return settings.get(key);
		} else if (method.getName().equals("evaluate")) {
			return Boolean.TRUE;
		} else if (method.getName().equals("toString")) {
			return "standin";
		} else if (method.getName().equals("interpolate") || method.getName().equals("installInterpolator")) {
			return args[0];
		} else if (type.isInterface()) {
			return proxy(type, null);
		} else if (type == GridNode.class) {
			return new GridNode(new UUID(0, 0), "localhost", 0, false);
		} else if (type == boolean.class) {
			return false;
		} else if (type.isPrimitive() && type != void.class) {
			return 0;
		} else {
			return null;
		}
	}
	
}
