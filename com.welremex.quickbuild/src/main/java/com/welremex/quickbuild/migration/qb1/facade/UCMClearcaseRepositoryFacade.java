/*
 * Holds one repository's settings for views, streams, baselines, load rules and change detection
 * as plain mutable properties, each with a getter and setter and no logic or checks. Every String
 * field starts as "", so it reads back as "" until set; quietPeriod starts at 0 and checkoutDate
 * at null. The modules list is created on first read and then kept, so items added through
 * getModules() persist in the object. The class is Serializable so instances can pass through Java
 * serialization.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UCMClearcaseRepositoryFacade implements Serializable
{
    /**
     * Setters keep whatever they receive, so setting null here, or on any other String field,
     * replaces the "" default and the getter then returns null.
     */
    private String viewStgLoc = "";

    public String getViewStgLoc()
    {
        return viewStgLoc;
    }

    public void setViewStgLoc(String viewStgLoc)
    {
        this.viewStgLoc = viewStgLoc;
    }

    private String vwsDir = "";

    public String getVwsDir()
    {
        return vwsDir;
    }

    public void setVwsDir(String vwsDir)
    {
        this.vwsDir = vwsDir;
    }

    private String userSuppliedViewName = "";

    public String getUserSuppliedViewName()
    {
        return userSuppliedViewName;
    }

    public void setUserSuppliedViewName(String userSuppliedViewName)
    {
        this.userSuppliedViewName = userSuppliedViewName;
    }

    private String projectVob = "";

    public String getProjectVob()
    {
        return projectVob;
    }

    public void setProjectVob(String projectVob)
    {
        this.projectVob = projectVob;
    }

    private String stream = "";

    public String getStream()
    {
        return stream;
    }

    public void setStream(String stream)
    {
        this.stream = stream;
    }

    private String whatToBuild = "";

    public String getWhatToBuild()
    {
        return whatToBuild;
    }

    public void setWhatToBuild(String whatToBuild)
    {
        this.whatToBuild = whatToBuild;
    }

    /**
     * Held as one String rather than a collection; nothing in this class splits or checks its
     * contents.
     */
    private String baselines = "";

    public String getBaselines()
    {
        return baselines;
    }

    public void setBaselines(String baselines)
    {
        this.baselines = baselines;
    }

    private String loadRules = "";

    public String getLoadRules()
    {
        return loadRules;
    }

    public void setLoadRules(String loadRules)
    {
        this.loadRules = loadRules;
    }

    private String modificationDetectionConfig = "";

    public String getModificationDetectionConfig()
    {
        return modificationDetectionConfig;
    }

    public void setModificationDetectionConfig(String modificationDetectionConfig)
    {
        this.modificationDetectionConfig = modificationDetectionConfig;
    }

    private String mkviewExtraOpts = "";

    public String getMkviewExtraOpts()
    {
        return mkviewExtraOpts;
    }

    public void setMkviewExtraOpts(String mkviewExtraOpts)
    {
        this.mkviewExtraOpts = mkviewExtraOpts;
    }

    private String cleartoolExePath = "";

    public String getCleartoolExePath()
    {
        return cleartoolExePath;
    }

    public void setCleartoolExePath(String cleartoolExePath)
    {
        this.cleartoolExePath = cleartoolExePath;
    }

    private String revisionLogBase = "";

    public String getRevisionLogBase()
    {
        return revisionLogBase;
    }

    public void setRevisionLogBase(String revisionLogBase)
    {
        this.revisionLogBase = revisionLogBase;
    }

    /**
     * A primitive long, so an unset value reads as 0 and cannot be told apart from an explicit 0.
     */
    private long quietPeriod;

    public long getQuietPeriod()
    {
        return quietPeriod;
    }

    public void setQuietPeriod(long quietPeriod)
    {
        this.quietPeriod = quietPeriod;
    }

    private String name = "";

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    private String description = "";

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * A raw List, so element types are not checked; it stays null until getModules or setModules
     * runs.
     */
    private java.util.List modules;

    /**
     * Creates and stores an empty ArrayList when the field is null, so callers always get a list
     * they can add to; after setModules(null), the next call returns a new empty list.
     */
    public java.util.List getModules()
    {
        if (modules == null)
            modules = new ArrayList();
        return modules;
    }

    /**
     * Keeps the caller's list reference itself, so later changes through either reference are
     * shared.
     */
    public void setModules(List modules)
    {
        this.modules = modules;
    }

    private String loginMappingName = "";

    public String getLoginMappingName()
    {
        return loginMappingName;
    }

    public void setLoginMappingName(String loginMappingName)
    {
        this.loginMappingName = loginMappingName;
    }

    /**
     * Has no default, so getCheckoutDate returns null until a date is set.
     */
    private java.util.Date checkoutDate;

    public java.util.Date getCheckoutDate()
    {
        return checkoutDate;
    }

    public void setCheckoutDate(Date checkoutDate)
    {
        this.checkoutDate = checkoutDate;
    }

    private String checkoutRevision = "";

    public String getCheckoutRevision()
    {
        return checkoutRevision;
    }

    public void setCheckoutRevision(String checkoutRevision)
    {
        this.checkoutRevision = checkoutRevision;
    }

    private String label = "";

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }
}
