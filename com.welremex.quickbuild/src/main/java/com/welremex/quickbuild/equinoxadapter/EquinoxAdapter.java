/*
 * Starts the application by finding plugin directories or jars, building one URLClassLoader over
 * their classes and libraries, and reflectively creating and starting an entry class. startup
 * first fills the shared static pluginLocations map through findPluginLocations, and only then
 * calls buildAppClassLoader, which reads that map, so the order matters. shutdown uses the
 * managerClass and manager fields that startup sets. Each plugin is identified by the
 * Bundle-SymbolicName in its manifest, read through findPluginId and findManifest. Packed plugin
 * jars have their nested jars and native files extracted into a cache directory under the boot
 * directory.
 */
package com.welremex.quickbuild.equinoxadapter;

import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.bootstrap.BootstrapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EquinoxAdapter  {

	public static final String ENTRY_CLASS = "com.welremex.quickbuild.Quickbuild";
	
	public static final Logger logger = LoggerFactory.getLogger(EquinoxAdapter.class);
	
	public static File systemDir;
	
	public static Map<String, File> pluginLocations;
	
	public static final String BOOTSTRAP_PLUGIN_ID = "com.welremex.quickbuild.bootstrap";
	
	public static final String ADAPTER_PLUGIN_ID = "com.welremex.quickbuild.equinoxadapter";

	public static final String QUICKBUILD_PLUGIN_ID = "com.welremex.quickbuild";
	
	public static final String LIBS_PLUGIN_ID = "com.welremex.quickbuild.libs";
	
	private static Class<?> managerClass;
	
	private static Object manager;
	
	public static void startup(String[] args, Runnable runnable) {
		pluginLocations = findPluginLocations();
		ClassLoader appClassLoader = buildAppClassLoader();
		// The context loader is set before the entry class loads, so code that looks classes or
		// resources up through the thread's context loader can see plugin classes.
		Thread.currentThread().setContextClassLoader(appClassLoader);
		try {
			managerClass = appClassLoader.loadClass(ENTRY_CLASS);
			// newInstance needs an accessible no-argument constructor; any reflective failure is
			// rethrown unchecked.
			manager = managerClass.newInstance();
			managerClass.getMethod("start").invoke(manager);
		} catch (Exception e) {
			throw BootstrapUtils.wrapAsUnchecked(e);
		}
	}

	/**
	 * Recurses into subdirectories and collects every file ending in .jar at any depth; dir must
	 * be an existing, listable directory.
	 */
	private static List<File> findJars(File dir) {
		List<File> libs = new ArrayList<>();
		for (File each: dir.listFiles()) {
			if (each.isDirectory())
				libs.addAll(findJars(each));
			else if (each.isFile() && each.getName().endsWith(".jar"))
				libs.add(each);
		}
		return libs;
	}
	
	private static ClassLoader buildAppClassLoader() {
		// In agent mode the cache is emptied or created before each run, because extraction below
		// skips files that already exist and would otherwise reuse files from an earlier run. In
		// other modes the cache is kept as it is.
		if (Bootstrap.isAgent()) {
			if (getLibCacheDir().exists()) {
				try {
					FileUtils.cleanDirectory(getLibCacheDir());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			} else if (!getLibCacheDir().mkdir()) {
				throw new RuntimeException("Failed to create lib cache directory: " + getLibCacheDir().getAbsolutePath());
			}
		}
		
		logger.info("Caching plugin libraries...");
		
		List<URL> urls = new ArrayList<>();
		try {
			for (File pluginLocation: pluginLocations.values()) {
				if (pluginLocation.isDirectory()) {
					if (new File(pluginLocation, "WEB-INF/classes").exists())
						urls.add(new File(pluginLocation, "WEB-INF/classes").toURI().toURL());
					if (new File(pluginLocation, "bin").exists())
						urls.add(new File(pluginLocation, "bin").toURI().toURL());
					File libsDir;
					// lib is preferred over libs; if neither exists, the whole plugin directory is
					// searched recursively for jars.
					if (new File(pluginLocation, "lib").exists())
						libsDir = new File(pluginLocation, "lib");
					else if (new File(pluginLocation, "libs").exists())
						libsDir = new File(pluginLocation, "libs");
					else 
						libsDir = pluginLocation;

					for (File jarFile: findJars(libsDir))
						urls.add(jarFile.toURI().toURL());
				} else {
					// The packed plugin jar itself is put on the class path; its nested jars are
					// added separately after extraction.
					urls.add(pluginLocation.toURI().toURL());
					// Extract nested jars and native libraries of a packed plugin into the lib cache
					try (JarFile jarFile = new JarFile(pluginLocation)) {
						Enumeration<JarEntry> entries = jarFile.entries();
						while (entries.hasMoreElements()) {
							JarEntry entry = entries.nextElement();
							// Every matching entry is extracted, but only .jar entries become
							// class path URLs; the native and script files are only copied to
							// disk.
							if (entry.getName().endsWith(".jar") || entry.getName().endsWith(".so") 
									|| entry.getName().endsWith(".sl") || entry.getName().endsWith(".dll") 
									|| entry.getName().endsWith(".lib") || entry.getName().endsWith(".exe") 
									|| entry.getName().endsWith(".dylib") || entry.getName().endsWith(".pdb")
									|| entry.getName().endsWith(".sh")) {
								String libName = entry.getName();
								// The entry keeps its path inside the jar, so an entry named
								// lib/a.jar becomes lib/a.jar under the cache directory.
								File libFile = new File(getLibCacheDir(), libName);
								if (!libFile.getParentFile().exists())
									libFile.getParentFile().mkdirs();
								// An existing file is never overwritten, so the first plugin to
								// extract a given entry name wins.
								if (!libFile.exists()) {
									InputStream is = null;
									OutputStream os = null;
									try {
										is = jarFile.getInputStream(entry);
										os = new FileOutputStream(libFile);
										byte[] bytes = new byte[65536];
										int len;
										while ((len=is.read(bytes))!=-1) {
											os.write(bytes, 0, len);
										}
									} finally {
										if (is!=null) {
											try {
												is.close();
											} catch (IOException e) {}
										}
										if (os!=null) {
											try {
												os.close();
											} catch (IOException e) {}
										}
									}
								}
								if (libName.endsWith(".jar"))
									urls.add(libFile.toURI().toURL());
							}
						}
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}

		// The adapter's own loader is the parent, so under standard delegation classes it can
		// already load are taken from it before the plugin URLs.
		return new URLClassLoader(urls.toArray(new URL[0]), EquinoxAdapter.class.getClassLoader());
	}

	private static Map<String, File> findPluginLocations() {
		Map<String, File> pluginLocations = new HashMap<>();
		
		boolean checkPluginsDir;
		
		// Running from a development workspace: pick up plugin projects directly
		if (Bootstrap.bootDir.equals(Bootstrap.installDir) && Bootstrap.devDir != null) {
			File metaDataDir = new File(Bootstrap.devDir, ".metadata/.plugins/org.eclipse.core.resources/.projects");
			
			for (File each: Bootstrap.devDir.listFiles()) {
				// Only directories that the workspace metadata lists as projects count, and the
				// bootstrap, adapter and libs projects are excluded.
				if (each.isDirectory() && !each.getName().equals(BOOTSTRAP_PLUGIN_ID) 
						&& !each.getName().equals(ADAPTER_PLUGIN_ID) && !each.getName().equals(LIBS_PLUGIN_ID) 
						&& new File(metaDataDir, each.getName()).exists()) {
					String pluginId = findPluginId(each);
					if (pluginId != null && new File(each, "build.properties").exists())
						pluginLocations.put(pluginId, each);
				}
			}
			
			// The plugins directory is scanned as well only when the workspace has no bootstrap
			// project with build.properties.
			checkPluginsDir = !new File(Bootstrap.devDir, BOOTSTRAP_PLUGIN_ID + "/build.properties").exists();
			
			systemDir = new File(Bootstrap.devDir, "system");
			// systemDir stays set only when it exists and is registered as a workspace project;
			// outside development mode it is not assigned here.
			if (!systemDir.exists() || !new File(metaDataDir, systemDir.getName()).exists())
				systemDir = null;
		} else {
			checkPluginsDir = true;
		}

		if (checkPluginsDir) {
			for (File file: new File(Bootstrap.bootDir, "plugins").listFiles()) {
				// The adapter is matched by prefix, so any file name beginning with its id is
				// skipped, while bootstrap and libs must match exactly.
				if (!file.getName().equals(BOOTSTRAP_PLUGIN_ID) && !file.getName().equals(LIBS_PLUGIN_ID) 
						&& !file.getName().startsWith(ADAPTER_PLUGIN_ID)) {
					String pluginId = findPluginId(file);
					if (pluginId != null) {
						// Plugins already found in the workspace keep their workspace location
						// over a plugins-directory copy with the same id.
						if (!pluginLocations.containsKey(pluginId)) 
							pluginLocations.put(pluginId, file);
					}
				}
			}
		}
		
		return pluginLocations;
	}
	
	public static String findPluginId(File pluginLocation) {
		Manifest manifest = findManifest(pluginLocation);
		if (manifest != null) {
			String attribute = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			if (attribute == null)
				return null;
			// Directives after the first semicolon are dropped, so "a.b;singleton:=true" yields
			// "a.b".
			int pos = attribute.indexOf(';');
			if (pos != -1)
				return attribute.substring(0, pos);
			else
				return attribute;
		} else {
			return null;
		}
	}

	public static Manifest findManifest(File jarLocation) {
		// A directory's manifest is read from META-INF/MANIFEST.MF, and null is returned when that
		// file is absent.
		if (jarLocation.isDirectory()) {
			File manifestFile = new File(jarLocation, "META-INF/MANIFEST.MF");
			if (!manifestFile.exists())
				return null;
			
			InputStream is = null;
			try {
				is = new FileInputStream(manifestFile);
				return new Manifest(is);
			} catch (Exception e) {
				throw BootstrapUtils.wrapAsUnchecked(e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
		// A file that is neither a directory nor a .jar yields null; a jar with no manifest also
		// yields null, via getManifest.
		if (!jarLocation.getName().endsWith(".jar"))
			return null;
		
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jarLocation);
			return jarFile.getManifest();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (jarFile != null) {
				try {
	            	jarFile.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static File getLibCacheDir() {
		// A new File object is built on each call, always pointing to the same fixed path under
		// the boot directory.
		return new File(Bootstrap.bootDir, "framework/configuration/org.eclipse.osgi");
	}
	
	public static void shutdown() {
		try {
			// Requires startup to have run, since it calls stop on the entry instance created
			// there.
			managerClass.getMethod("stop").invoke(manager);
		} catch (Exception e) {
			throw BootstrapUtils.wrapAsUnchecked(e);
		}
	}
}
