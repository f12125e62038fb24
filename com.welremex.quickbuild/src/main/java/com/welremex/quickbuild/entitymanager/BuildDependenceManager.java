/*
 * Manages BuildDependence entities, bound by Guice to DefaultBuildDependenceManager and shared as
 * one instance, and looks up the dependence record linking a build to one of its dependency
 * builds.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.impl.DefaultBuildDependenceManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.BuildDependence;

@ImplementedBy(DefaultBuildDependenceManager.class)
public interface BuildDependenceManager extends EntityManager<BuildDependence>{
	
	BuildDependenceManager instance = Quickbuild.getInstance(BuildDependenceManager.class);
	
	BuildDependence get(Build currentBuild, Build dependencyBuild);
}
