/*
 * Holds all the data collected for a migration as one mutable bean: an install directory, a
 * metadata string, lists of entities and separate lists of the relations between them. Every list
 * field starts as an empty ArrayList. Getters return the stored list itself, not a copy, and
 * setters replace the reference, so callers can either fill lists in place or swap them out whole.
 */
package com.welremex.quickbuild.migration.qb1;

import java.util.ArrayList;
import java.util.List;

public class DataCollectionFacade {

    /**
     * Fixed at construction and has no setter, so every instance reports the same version through
     * getVersion.
     */
    private String version = "QuickBuild-1.0";
    
	/**
	 * Null until setInstallDir is called, and nothing here checks or normalizes the path.
	 */
	private String installDir;

	/**
	 * Kept as a plain string rather than a structured object, and null until it is set.
	 */
	private String metaData;

	/**
	 * Raw List, so element types are not checked: any object can be added, and readers must cast
	 * what they take out.
	 */
	private List configurations = new ArrayList();

	private List builds = new ArrayList();

	private List users = new ArrayList();

	private List groups = new ArrayList();

    private List authenticators = new ArrayList();
    
	private List labels = new ArrayList();

	private List paths = new ArrayList();
	
	private List dependentGuids = new ArrayList();

	//relationship

	private List buildLabelRelations = new ArrayList();

	/**
	 * Like the other relation lists, this one is stored apart from the entity lists it links, and
	 * nothing here keeps them in step. Removing an entity therefore leaves its relations in place.
	 */
	private List configurationAuthorizations = new ArrayList();

	private List userGroupRelations = new ArrayList();

	private List authenticatorGroupRelations = new ArrayList();

	private List buildSubscriptions = new ArrayList();

    private List buildDependentGuidRelations = new ArrayList();
    
    private List configurationDependentGuidRelations = new ArrayList();

    private List sequences = new ArrayList();
    
    public String getInstallDir() {
        return installDir;
    }

    public void setInstallDir(String installDir) {
        this.installDir = installDir;
    }

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	/**
	 * Returns the live list, so anything added through the returned reference becomes part of this
	 * facade.
	 */
	public List getConfigurations() {
		return configurations;
	}

	/**
	 * A null argument is stored as is, so later getConfigurations calls return null instead of an
	 * empty list. The same holds for every list setter in this class.
	 */
	public void setConfigurations(List configurations) {
		this.configurations = configurations;
	}

    public List getDependentGuids() {
        return dependentGuids;
    }

    public void setDependentGuids(List dependentGuids) {
        this.dependentGuids = dependentGuids;
    }

    public List getBuildDependentGuidRelations() {
        return buildDependentGuidRelations;
    }

    public void setBuildDependentGuidRelations(List buildDependentGuidRelations) {
        this.buildDependentGuidRelations = buildDependentGuidRelations;
    }
    
    public List getConfigurationDependentGuidRelations() {
        return configurationDependentGuidRelations;
    }

    public void setConfigurationDependentGuidRelations(
            List configurationDependentGuidRelations) {
        this.configurationDependentGuidRelations = configurationDependentGuidRelations;
    }
    
	public List getBuilds() {
		return builds;
	}

	public void setBuilds(List builds) {
		this.builds = builds;
	}

	public List getUsers() {
		return users;
	}

	public void setUsers(List users) {
		this.users = users;
	}

	public List getGroups() {
		return groups;
	}

	public void setGroups(List groups) {
		this.groups = groups;
	}

	public List getLabels() {
		return labels;
	}

	public void setLabels(List labels) {
		this.labels = labels;
	}

	public List getPaths() {
		return paths;
	}

	public void setPaths(List paths) {
		this.paths = paths;
	}

	public List getBuildLabelRelations() {
		return buildLabelRelations;
	}

	public void setBuildLabelRelations(List buildLabelRelations) {
		this.buildLabelRelations = buildLabelRelations;
	}

	public List getConfigurationAuthorizations() {
		return configurationAuthorizations;
	}

	public void setConfigurationAuthorizations(List configurationAuthorizations) {
		this.configurationAuthorizations = configurationAuthorizations;
	}

	public List getUserGroupRelations() {
		return userGroupRelations;
	}

	public void setUserGroupRelations(List userGroupRelations) {
		this.userGroupRelations = userGroupRelations;
	}

	public String getVersion() {
		return version;
	}

    public List getAuthenticators() {
        return authenticators;
    }

    public void setAuthenticators(List authenticators) {
        this.authenticators = authenticators;
    }

    public List getAuthenticatorGroupRelations() {
        return authenticatorGroupRelations;
    }

    public void setAuthenticatorGroupRelations(List authenticatorGroupRelations) {
        this.authenticatorGroupRelations = authenticatorGroupRelations;
    }

    public List getBuildSubscriptions() {
        return buildSubscriptions;
    }

    public void setBuildSubscriptions(List buildSubscriptions) {
        this.buildSubscriptions = buildSubscriptions;
    }

    public List getSequences() {
        return sequences;
    }

    public void setSequences(List sequences) {
        this.sequences = sequences;
    }
	
}
