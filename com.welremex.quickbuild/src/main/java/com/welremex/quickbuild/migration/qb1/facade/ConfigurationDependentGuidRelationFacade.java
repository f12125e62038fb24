/*
 * Serializable bean linking a configuration value to a dependentGuid value, both nullable Long
 * numbers, with a buildNecessary flag, an id and an entityVersion counter; every setter stores its
 * argument unchanged.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class ConfigurationDependentGuidRelationFacade implements Serializable {

    private Long configuration;

    private Long dependentGuid;

    /**
     * A primitive boolean, so it reads false until set and can never be null, unlike the Long
     * fields beside it.
     */
    private boolean buildNecessary;

    private Long id;

    private int entityVersion;

    public Long getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Long configuration) {
        this.configuration = configuration;
    }

    public Long getDependentGuid() {
        return dependentGuid;
    }

    public void setDependentGuid(Long dependentGuid) {
        this.dependentGuid = dependentGuid;
    }

    public boolean isBuildNecessary() {
        return buildNecessary;
    }

    public void setBuildNecessary(boolean buildNecessary) {
        this.buildNecessary = buildNecessary;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getEntityVersion() {
        return entityVersion;
    }

    public void setEntityVersion(int entityVersion) {
        this.entityVersion = entityVersion;
    }
}
