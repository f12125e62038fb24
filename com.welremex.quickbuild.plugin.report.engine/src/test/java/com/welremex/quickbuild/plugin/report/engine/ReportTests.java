/*
 * Gives tests a publish that writes report files to a temp directory and runs a category's
 * build-stage generators, and a count that summarizes a stored report. Loading the class runs the
 * static block, which sets Quickbuild.injector to a Guice injector binding a ScriptEngine and a
 * PluginManager. publish fills GeneratorContext and pushes a Build onto Context, then clears both
 * in a finally block, so each call starts with a fresh context.
 */
package com.welremex.quickbuild.plugin.report.engine;

import com.google.inject.Guice;
import com.google.inject.Provider;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.UnProcessedReport;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ReportGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorStage;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.mvel2.MVEL;

/**
 * Runs a category's build-stage generators over report files the way a publish step does, with
 * MVEL (the server's default script language) standing in for the server's script engine and
 * each plugin's default setting for its stored one.
 */
public class ReportTests {

	static {
		// The engine evaluates only through MVEL: the Groovy and interpolation methods throw, the
		// installers hand back their argument, and interpolative reports false for every text.
		Quickbuild.injector = Guice.createInjector(binder -> binder.bind(ScriptEngine.class).toInstance(new ScriptEngine() {
			public Object evaluate(String text, Map variables) {
				// "mvel:source.name" becomes "source.name"; text with no prefix is passed on
				// unchanged.
				return MVEL.eval(text.replaceFirst("^mvel:", ""), variables);
			}
			public Object evaluateGroovy(String text, Map variables) {
				throw new UnsupportedOperationException();
			}
			public String interpolate(String text, Map variables) {
				throw new UnsupportedOperationException();
			}
			public String interpolateGroovy(String text, Map variables) {
				throw new UnsupportedOperationException();
			}
			public <T> T installInterpolator(T interpolator) {
				return interpolator;
			}
			public <T> T uninstallInterpolator(T interpolator) {
				return interpolator;
			}
			public boolean interpolative(String text) {
				return false;
			}
		}), binder -> binder.bind(PluginManager.class).toProvider((Provider<PluginManager>) ReportTests::pluginManager));
	}

	/**
	 * Answers getPlugin(Class) with a plugin whose getSetting gives its setting class's default.
	 */
	private static PluginManager pluginManager() {
		// Every call is answered the same way, with args[0] taken as a Plugin class. That class is
		// instantiated through its no-arg constructor only to read getSettingClass, so only calls
		// whose first argument is such a class can be answered.
		return (PluginManager) Proxy.newProxyInstance(ReportTests.class.getClassLoader(), new Class<?>[] {PluginManager.class},
				(manager, getPlugin, args) -> {
					Class<?> settingClass = ((Plugin) ((Class<?>) args[0]).newInstance()).getSettingClass();
					// Each call builds a new setting instance, so a change made to one is not seen
					// by the next call.
					return Proxy.newProxyInstance(ReportTests.class.getClassLoader(), new Class<?>[] {Plugin.class},
							(plugin, getSetting, none) -> settingClass.newInstance());
				});
	}

	/**
	 * Writes each name/content pair into a new directory, runs the generators over the files
	 * matching pattern there and returns the directory holding the category's database.
	 */
	public static File publish(ReportCategory category, String pattern, String... files) throws Exception {
		final File srcDir = Files.createTempDirectory("reportsrc").toFile();
		// files holds alternating name and content, e.g. ("a.xml", "<x/>") writes one file; an odd
		// count fails on the last name.
		for (int i = 0; i < files.length; i += 2) {
			File file = new File(srcDir, files[i]);
			// Lets names with subdirectories, such as "com/x/A.xml", be written.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), files[i + 1].getBytes("UTF-8"));
		}
		// The directory is named DEFAULT to match the report set set below; it is returned so
		// count can load from it.
		File dbDir = new File(Files.createTempDirectory("reportdb").toFile(), "DEFAULT");
		dbDir.mkdirs();
		GeneratorContext context = GeneratorContext.getContext();
		context.setReportCategory(category);
		context.setSourceDir(srcDir);
		// The workspace, and the configuration's workspace below, both point at srcDir so paths
		// resolve against the written files.
		context.setWorkspaceDir(srcDir.getAbsolutePath());
		context.setWorkingDir(dbDir);
		context.setReportSet("DEFAULT");
		context.setFilePatterns(pattern);
		context.setLocale(Locale.US);
		context.setGenerateStage(GeneratorStage.BUILD);
		// Generators add their rows here; saveReport runs only if something was added, so files
		// matching nothing leave dbDir empty.
		UnProcessedReport unprocessed = new UnProcessedReport();
		context.setUnProcessedReport(unprocessed);
		Build build = new Build();
		build.setId(1L);
		build.setConfiguration(new Configuration() {
			@Override
			public File getWorkspaceDir() {
				return srcDir;
			}
		});
		// Pushed so generators can find the current build; the finally block pops it even when a
		// generator throws.
		Context.push(build);
		try {
			for (ReportGenerator each: category.getGenerators(GeneratorStage.BUILD))
				each.generate();
			if (!unprocessed.isEmpty())
				category.saveReport(dbDir, unprocessed);
		} finally {
			Context.pop();
			GeneratorContext.setContext(null);
		}
		return dbDir;
	}

	/**
	 * How many rows of the stored report hold each value of the column, e.g. "{FAIL=1, PASS=2}".
	 */
	public static String count(ReportCategory category, File dbDir, String report, String column) {
		// TreeMap keeps keys sorted so the string is stable; a null cell value would make it throw
		// NullPointerException.
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (DataRow each: category.loadReport(dbDir, report).getRows()) {
			String value = each.getValueAsString(column);
			counts.put(value, counts.containsKey(value) ? counts.get(value) + 1 : 1);
		}
		return counts.toString();
	}
}
