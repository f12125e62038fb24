/*
 * Holds build-level settings as a serializable bean: condition, version and notification strings
 * defaulting to empty, three flags defaulting to false, and a variables map created on demand.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class BuildSettingFacade implements Serializable {

    private String buildNecessaryCondition = "";

    public String getBuildNecessaryCondition() {
        return buildNecessaryCondition;
    }

    public void setBuildNecessaryCondition(String buildNecessaryCondition) {
        this.buildNecessaryCondition = buildNecessaryCondition;
    }

    private String buildAsVersion = "";

    private boolean buildCleanly;

    private boolean prioritized;

    /**
     * Raw Map that stays null until getVariables or setVariables is called.
     */
    private Map variables;

    private boolean propogateVariablesToDependents;

    public String getBuildAsVersion() {
        return buildAsVersion;
    }

    public void setBuildAsVersion(String buildAsVersion) {
        this.buildAsVersion = buildAsVersion;
    }

    public boolean isBuildCleanly() {
        return buildCleanly;
    }

    public void setBuildCleanly(boolean buildCleanly) {
        this.buildCleanly = buildCleanly;
    }

    public boolean isPrioritized() {
        return prioritized;
    }

    public void setPrioritized(boolean prioritized) {
        this.prioritized = prioritized;
    }

    /**
     * Creates an insertion-ordered LinkedHashMap when the field is null and returns the same map
     * on each later call, so variables put through the result are kept in this bean in the order
     * added.
     */
    public Map getVariables() {
        if (variables == null)
            variables = new LinkedHashMap();
        return variables;
    }

    /**
     * Null is accepted; the next getVariables call then creates a fresh empty map.
     */
    public void setVariables(Map variables) {
        this.variables = variables;
    }

    public boolean isPropogateVariablesToDependents() {
        return propogateVariablesToDependents;
    }

    public void setPropogateVariablesToDependents(
            boolean propogateVariablesToDependents) {
        this.propogateVariablesToDependents = propogateVariablesToDependents;
    }

    private String description = "";

    /**
     * Unlike the other Strings here it has no empty default, so getLogLevel returns null until
     * set.
     */
    private String logLevel;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    private String notifyCondition = "";

    public String getNotifyCondition() {
        return notifyCondition;
    }

    public void setNotifyCondition(String notifyCondition) {
        this.notifyCondition = notifyCondition;
    }

    private String notifyMethod = "";

    public String getNotifyMethod() {
        return notifyMethod;
    }

    public void setNotifyMethod(String notifyMethod) {
        this.notifyMethod = notifyMethod;
    }
}
