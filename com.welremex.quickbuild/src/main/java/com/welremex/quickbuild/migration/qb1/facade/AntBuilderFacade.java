/*
 * Holds the settings for one Ant build step as a serializable bean whose getters return fields and
 * whose setters store values unchanged. Strings default to empty, the wait flag to false, and the
 * two maps are created lazily on first read.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AntBuilderFacade implements Serializable {

    private String antExecutablePath = "";

    public String getAntExecutablePath() {
        return antExecutablePath;
    }

    public void setAntExecutablePath(String antExecutablePath) {
        this.antExecutablePath = antExecutablePath;
    }

    private String buildScriptPath = "";

    public String getBuildScriptPath() {
        return buildScriptPath;
    }

    public void setBuildScriptPath(String buildScriptPath) {
        this.buildScriptPath = buildScriptPath;
    }

    private String targets = "";

    /**
     * Raw Map left null until first read or set; keys and values of any type are accepted.
     */
    private Map buildProperties;

    public String getTargets() {
        return targets;
    }

    public void setTargets(String targets) {
        this.targets = targets;
    }

    /**
     * Creates a LinkedHashMap while the field is null, so entries come back in the order they were
     * put; the same map is kept and returned on later calls, so callers edit it in place.
     */
    public Map getBuildProperties() {
        if (buildProperties == null)
            buildProperties = new LinkedHashMap();
        return buildProperties;
    }

    public void setBuildProperties(Map buildProperties) {
        this.buildProperties = buildProperties;
    }

    private String dirToRunAnt = "";

    public String getDirToRunAnt() {
        return dirToRunAnt;
    }

    public void setDirToRunAnt(String dirToRunAnt) {
        this.dirToRunAnt = dirToRunAnt;
    }

    private String extraAntOptions = "";

    private boolean waitForFinishing;

    public String getExtraAntOptions() {
        return extraAntOptions;
    }

    public void setExtraAntOptions(String extraAntOptions) {
        this.extraAntOptions = extraAntOptions;
    }

    public boolean isWaitForFinishing() {
        return waitForFinishing;
    }

    public void setWaitForFinishing(boolean waitForFinishing) {
        this.waitForFinishing = waitForFinishing;
    }

    private String buildSuccessCondition = "";

    /**
     * Handled like buildProperties: null until getEnvironments creates an insertion-ordered map.
     */
    private Map environments;

    public String getBuildSuccessCondition() {
        return buildSuccessCondition;
    }

    public void setBuildSuccessCondition(String buildSuccessCondition) {
        this.buildSuccessCondition = buildSuccessCondition;
    }

    public Map getEnvironments() {
        if (environments == null)
            environments = new LinkedHashMap();
        return environments;
    }

    /**
     * Replaces the map wholesale; passing null makes the next getEnvironments call start an empty
     * one.
     */
    public void setEnvironments(Map environments) {
        this.environments = environments;
    }

    private String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String description = "";

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
