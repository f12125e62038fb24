package com.welremex.quickbuild.it;

import java.lang.reflect.Field;

/**
 * Test code only: runs a server from an install directory as bin/server.sh does (Bootstrap in this JVM, working
 * directory install/bin) and, once its cache is filled (before the first page), hands it a CommunityLicense through
 * CacheManager.licenseSaved(...). The licence check of the server stays as it is: a plain start refuses builds.
 * Used by TestServer for the tests, and for tries by distribution/src/test/try-server.sh.
 */
public class TryServer {

	public static void main(String[] args) throws Exception {
		Thread server = new Thread(new Runnable() {

			public void run() {
				try {
					Class.forName("com.welremex.quickbuild.bootstrap.Bootstrap")
							.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
			
		}, "main");
		ClassLoader systemLoader = Thread.currentThread().getContextClassLoader();
		server.start();
		
		// EquinoxAdapter makes the server thread's context class loader the one that holds the core and plugins.
		// CacheManager.initialize() reads the licence key stored in the database (none); it has run once the cache holds
		// the root configuration, seconds before the server, with its plugins and build engine started, serves pages.
		Class<?> quickbuildClass = null;
		Class<?> cacheManagerClass = null;
		Object cacheManager = null;
		while (cacheManager == null || cacheManagerClass.getMethod("getConfiguration", Long.class).invoke(cacheManager, 1L) == null) {
			Thread.sleep(100);
			ClassLoader loader = server.getContextClassLoader();
			if (quickbuildClass == null && loader != systemLoader) {
				quickbuildClass = loader.loadClass("com.welremex.quickbuild.Quickbuild");
				cacheManagerClass = loader.loadClass("com.welremex.quickbuild.CacheManager");
			}
			if (quickbuildClass != null && quickbuildClass.getField("injector").get(null) != null)
				cacheManager = quickbuildClass.getMethod("getInstance", Class.class).invoke(null, cacheManagerClass);
		}
		ClassLoader loader = quickbuildClass.getClassLoader();
		Object license = loader.loadClass("com.welremex.quickbuild.license.CommunityLicense").newInstance();
		cacheManagerClass.getMethod("licenseSaved", loader.loadClass("com.welremex.quickbuild.license.License"))
				.invoke(cacheManager, license);
		Object quickbuild = quickbuildClass.getMethod("getInstance").invoke(null);
		while (!started(quickbuild))
			Thread.sleep(500);
		System.out.println("TryServer: community licence handed to the cache.");
	}

	/** The server thread sets agentConnectivityThread as its last step before "QuickBuild server started." */
	private static boolean started(Object quickbuild) throws Exception {
		Field field = quickbuild.getClass().getDeclaredField("agentConnectivityThread");
		field.setAccessible(true);
		return field.get(quickbuild) != null;
	}
	
}
