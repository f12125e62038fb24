package com.welremex.quickbuild.dependency;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;

/**
 * Each implementation returns one entry per dependent configuration path. It signals failure by
 * throwing, never by returning null.
 */
@ScriptApi("Dependency resolver determines how to resolve dependency build.")
public interface DependencyResolver extends Serializable {
	
	/**
	 * Get dependency revision according to settings of this resolver. 
	 * 
	 * @return
	 * 		Dependency revision according to settings of this resolver. Note this method should
	 * 		never return <tt>null</tt>. Instead, as soon as we could not resolve the dependency,
	 * 		exception should be thrown.
	 */
	DependencyRevision getDependency();

}
