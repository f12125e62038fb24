/*
 * Serializable bean linking a build value to a dependentGuid value, both nullable Long numbers,
 * alongside an id and an entityVersion that defaults to 0; each setter writes its field unchanged.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class BuildDependentGuidRelationFacade implements Serializable {

    private Long build;

    private Long dependentGuid;

    private Long id;

    private int entityVersion;

    public Long getBuild() {
        return build;
    }

    public void setBuild(Long build) {
        this.build = build;
    }

    public Long getDependentGuid() {
        return dependentGuid;
    }

    public void setDependentGuid(Long dependentGuid) {
        this.dependentGuid = dependentGuid;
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
