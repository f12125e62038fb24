/*
 * Serializable bean describing a permission-change step: a source directory, file name patterns, a
 * permissions string, a necessary-condition string, a name and a description, all defaulting to
 * empty, plus a recursively flag defaulting to false.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class ChangePermissionsFacade implements Serializable {

    private String sourceDir = "";

    public String getSourceDir() {
        return sourceDir;
    }

    public void setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
    }

    /**
     * Kept as a single String; nothing here parses it into separate patterns.
     */
    private String fileNamePatterns = "";

    private boolean recursively;

    public String getFileNamePatterns() {
        return fileNamePatterns;
    }

    public void setFileNamePatterns(String fileNamePatterns) {
        this.fileNamePatterns = fileNamePatterns;
    }

    public boolean isRecursively() {
        return recursively;
    }

    public void setRecursively(boolean recursively) {
        this.recursively = recursively;
    }

    /**
     * Stored as free text with no format check on the value given.
     */
    private String permissions = "";

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    /**
     * Empty by default; the setter stores any value, null included.
     */
    private String stepNecessaryCondition = "";

    public String getStepNecessaryCondition() {
        return stepNecessaryCondition;
    }

    public void setStepNecessaryCondition(String stepNecessaryCondition) {
        this.stepNecessaryCondition = stepNecessaryCondition;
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
