package com.welremex.quickbuild.setting.configuration.artifactstorage;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ImplementationProvider;
import com.welremex.quickbuild.extensionpoint.ArtifactStorageProvider;
import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The selectable storage types are whatever installed plugins supply at runtime, gathered by
 * getImplementations.
 */
@ImplementationProvider(method="getImplementations")
public abstract class ArtifactStorage extends TypeInstance {

	private static final long serialVersionUID = 1L;

	public abstract String getUrl(Build build, String artifactFile);

	public abstract void download(Build build, String artifactDir, 
			String artifactPatterns, File destDir, boolean compress);
	
	public abstract void upload(File srcDir, String srcPatterns, 
			Build build, String artifactDir, boolean compress, boolean failUponDuplication);
	
	/**
	 * Uploads a single file. The file keeps its name; it is placed into the directory part of
	 * artifactPath, for example "artifacts/bin" for "artifacts/bin/app.jar".
	 */
	public void upload(File file, Build build, String artifactPath) {
		String artifactDir;
		if (artifactPath.lastIndexOf('/') != -1)
			artifactDir = artifactPath.substring(0, artifactPath.lastIndexOf('/'));
		else
			artifactDir = "";
		upload(file.getParentFile(), file.getName(), build, artifactDir, false, false);
	}
	
	/**
	 * Storages able to take a whole directory of files at once return their batch support here;
	 * the others return null and are given files one at a time.
	 */
	@Nullable
	public BatchSupport getBatchSupport() {
		return null;
	}
	
	public static interface BatchSupport {
		
		/**
		 * Uploads files matching srcPatterns under srcDir to artifactDir of the build, keeping
		 * their relative paths.
		 */
		void upload(File srcDir, String srcPatterns, Build build, String artifactDir);
		
	}
	
	public abstract String getUrl(Build build, String artifactDir, String artifactPatterns,
			boolean compress);

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static List<Class<? extends ArtifactStorage>> getImplementations() {
		List<Class<? extends ArtifactStorage>> implementations = new ArrayList<>();
		PluginManager pluginManager = Quickbuild.getInstance(PluginManager.class);
		for (ArtifactStorageProvider provider: pluginManager.getExtensions(ArtifactStorageProvider.class)) {
			// This cast is unchecked, so the class is not verified to extend ArtifactStorage here.
			Class<? extends ArtifactStorage> artifactStorageClass = (Class) provider.getArtifactStorageClass();
			// A provider returning null adds nothing. With no contributing plugin, the list is
			// empty.
			if (artifactStorageClass != null)
				implementations.add(artifactStorageClass);
		}
		return implementations;
	}
	
	public abstract void cleanupArtifacts(Build build, String filePatterns);
	
	public abstract void deletePublishes(Build build);
	
}
