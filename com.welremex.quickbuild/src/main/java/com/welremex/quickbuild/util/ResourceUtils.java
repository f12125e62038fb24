package com.welremex.quickbuild.util;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.bootstrap.Bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Assets are the web resources (images, scripts, styles...) under the asset directory of the 
 * installation. They are addressed by request paths such as "/images/logo.png", which are 
 * resolved against the asset directory. Request paths starting with "/asset/" are external 
 * assets: the part after "/asset/" is resolved against the asset directory.
 */
public class ResourceUtils {

	private static final String EXTERNAL_ASSET_PREFIX = "/asset/";
	
	/**
	 * Path of a resource beside the class in its package, suitable for 
	 * ClassLoader.getResource(AsStream), for instance "com/example/release" for 
	 * class com.example.Main and name "release".
	 */
	public static String getResourcePath(Class<?> clazz, String name) {
		Package pkg = clazz.getPackage();
		if (pkg == null || pkg.getName().length() == 0)
			return name;
		else
			return pkg.getName().replace('.', '/') + "/" + name;
	}
	
	public static boolean isExternalAsset(String path) {
		return path.startsWith(EXTERNAL_ASSET_PREFIX);
	}
	
	public static File getExternalAsset(String path) {
		return resolveAsset(path.substring(EXTERNAL_ASSET_PREFIX.length()));
	}
	
	private static File getAssetFile(String path) {
		if (isExternalAsset(path)) 
			return getExternalAsset(path);
		else
			return resolveAsset(path);
	}
	
	private static File resolveAsset(String relativePath) {
		File assetDir = new File(Bootstrap.getAssetDir(), "").getAbsoluteFile();
		File file = new File(assetDir, relativePath).getAbsoluteFile();
		if (!file.toPath().normalize().startsWith(assetDir.toPath().normalize()))
			throw new IllegalArgumentException("Asset path outside asset directory: " + relativePath);
		return file;
	}
	
	/**
	 * Opens the asset; the caller closes the stream.
	 */
	public static InputStream getAssetStream(String path) throws IOException {
		File file = getAssetFile(path);
		if (!file.isFile())
			throw new QuickbuildException("Asset not found: " + path);
		return new FileInputStream(file);
	}
	
	/**
	 * @return
	 * 			length of the asset in bytes, or 0 if it does not exist
	 */
	public static long getAssetLength(String path) {
		return getAssetFile(path).length();
	}
	
	/**
	 * @return
	 * 			last modification time of the asset in milliseconds, or 0 if it does not exist
	 */
	public static long getLastModified(String path) {
		return getAssetFile(path).lastModified();
	}
	
}
