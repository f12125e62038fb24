/*
 * Looks up the BuildDependence row that links one dependent build to one dependency build. It runs
 * an HQL query in the current Hibernate session with both builds bound as parameters.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.BuildDependenceManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.BuildDependence;

import org.hibernate.Query;
import org.hibernate.Session;

@Singleton
public class DefaultBuildDependenceManager extends AbstractEntityManager<BuildDependence> implements BuildDependenceManager {

	@Override
	@SessionAware
	public BuildDependence get(Build dependent, Build dependency) {
		Session session = getSession();
    	Query query = session.createQuery("select dependence from BuildDependence dependence" 
    			+ " where dependence.dependent=:dependent and dependence.dependency=:dependency");
    	query.setParameter("dependent", dependent);
    	query.setParameter("dependency", dependency);
    	// uniqueResult gives null when the two builds are not linked, and throws if more than one
    	// row matches the pair.
    	return (BuildDependence) query.uniqueResult();
	}

}
