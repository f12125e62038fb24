package com.welremex.quickbuild.dependency;

import java.io.Serializable;
import java.util.List;

/**
 * Source of configuration path names. It is serializable so a provider can be held by serializable
 * settings.
 */
public interface ConfigurationProvider extends Serializable {
	
	/**
	 * Get configurations being managed by this provider.
	 * 
	 * @return
	 * 		List of configuration path names managed by this provider, never null.
	 */
	List<String> getConfigurations();

}
