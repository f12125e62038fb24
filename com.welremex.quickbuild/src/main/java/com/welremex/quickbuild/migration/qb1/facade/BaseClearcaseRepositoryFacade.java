/*
 * Holds the settings of one repository as a plain serializable bean with one getter and setter per
 * field and no logic beyond storing values. String fields default to empty, checkoutDate to null
 * and quietPeriod to 0, and the modules list is created on first read, so a new instance reads as
 * blanks instead of nulls except for the date.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseClearcaseRepositoryFacade implements Serializable {

    /**
     * Declared without a default, so it stays null until set; the setter keeps the caller's Date
     * object rather than a copy.
     */
    private Date checkoutDate;

    public Date getCheckoutDate() {
        return checkoutDate;
    }

    public void setCheckoutDate(Date checkoutDate) {
        this.checkoutDate = checkoutDate;
    }

    /**
     * Each String field in this class starts as an empty string; the setters accept null and store
     * it.
     */
    private String viewStgLoc = "";

    public String getViewStgLoc() {
        return viewStgLoc;
    }

    public void setViewStgLoc(String viewStgLoc) {
        this.viewStgLoc = viewStgLoc;
    }

    private String vwsDir = "";

    public String getVwsDir() {
        return vwsDir;
    }

    public void setVwsDir(String vwsDir) {
        this.vwsDir = vwsDir;
    }

    private String userSuppliedViewName = "";

    public String getUserSuppliedViewName() {
        return userSuppliedViewName;
    }

    public void setUserSuppliedViewName(String userSuppliedViewName) {
        this.userSuppliedViewName = userSuppliedViewName;
    }

    private String viewCfgSpec = "";

    public String getViewCfgSpec() {
        return viewCfgSpec;
    }

    public void setViewCfgSpec(String viewCfgSpec) {
        this.viewCfgSpec = viewCfgSpec;
    }

    private String modificationDetectionConfig = "";

    public String getModificationDetectionConfig() {
        return modificationDetectionConfig;
    }

    public void setModificationDetectionConfig(
            String modificationDetectionConfig) {
        this.modificationDetectionConfig = modificationDetectionConfig;
    }

    private String mkviewExtraOpts = "";

    public String getMkviewExtraOpts() {
        return mkviewExtraOpts;
    }

    public void setMkviewExtraOpts(String mkviewExtraOpts) {
        this.mkviewExtraOpts = mkviewExtraOpts;
    }

    private String cleartoolExePath = "";

    public String getCleartoolExePath() {
        return cleartoolExePath;
    }

    public void setCleartoolExePath(String cleartoolExePath) {
        this.cleartoolExePath = cleartoolExePath;
    }

    private String revisionLogBase = "";

    /**
     * Any long value is stored unchanged, zero when never set.
     */
    private long quietPeriod;

    public String getRevisionLogBase() {
        return revisionLogBase;
    }

    public void setRevisionLogBase(String revisionLogBase) {
        this.revisionLogBase = revisionLogBase;
    }

    public long getQuietPeriod() {
        return quietPeriod;
    }

    public void setQuietPeriod(long quietPeriod) {
        this.quietPeriod = quietPeriod;
    }

    private String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String description = "";

    /**
     * Raw List with no element type, null until getModules or setModules runs.
     */
    private List modules;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Lazily installs an empty ArrayList when the field is null and returns that same instance
     * afterwards, so adding to the result changes this bean; for example two calls in a row return
     * the same list, and setModules(null) followed by a call yields a new empty one.
     */
    public List getModules() {
        if (modules == null)
            modules = new ArrayList();
        return modules;
    }

    public void setModules(List modules) {
        this.modules = modules;
    }

    private String loginMappingName = "";

    public String getLoginMappingName() {
        return loginMappingName;
    }

    public void setLoginMappingName(String loginMappingName) {
        this.loginMappingName = loginMappingName;
    }

    private String checkoutRevision = "";

    public String getCheckoutRevision() {
        return checkoutRevision;
    }

    public void setCheckoutRevision(String checkoutRevision) {
        this.checkoutRevision = checkoutRevision;
    }

    private String label = "";

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
