/*
 * Holds one templated repository's settings as plain mutable properties, each private field paired
 * with a getter and setter, with no validation or logic between fields. Most text fields start as
 * empty strings, so an unset value reads back as "" rather than null. labelSpecSetupStrategy,
 * labelSyncStrategy and checkoutDate start as null, and the long and boolean fields start as 0 and
 * false. The modules list is created on first read, so callers can add to getModules() without
 * calling setModules first. Implementing Serializable lets instances pass through Java
 * serialization.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TemplatedPerforceRepositoryFacade implements Serializable
{
    /**
     * Starts as "", but every setter stores whatever it is given, so passing null makes the
     * matching getter return null from then on.
     */
    private String port = "";

    private String user = "";

    private String password = "";

    private String clientTemplate = "";

    private String userSuppliedClientName = "";

    /**
     * Has no initialiser, so unlike the text fields above it reads as null until set;
     * labelSyncStrategy below behaves the same way.
     */
    private String labelSpecSetupStrategy;

    private String labelSyncStrategy;

    public String getPort()
    {
        return port;
    }

    public void setPort(String port)
    {
        this.port = port;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getClientTemplate()
    {
        return clientTemplate;
    }

    public void setClientTemplate(String clientTemplate)
    {
        this.clientTemplate = clientTemplate;
    }

    public String getUserSuppliedClientName()
    {
        return userSuppliedClientName;
    }

    public void setUserSuppliedClientName(String userSuppliedClientName)
    {
        this.userSuppliedClientName = userSuppliedClientName;
    }

    public String getLabelSpecSetupStrategy()
    {
        return labelSpecSetupStrategy;
    }

    public void setLabelSpecSetupStrategy(String labelSpecSetupStrategy)
    {
        this.labelSpecSetupStrategy = labelSpecSetupStrategy;
    }

    public String getLabelSyncStrategy()
    {
        return labelSyncStrategy;
    }

    public void setLabelSyncStrategy(String labelSyncStrategy)
    {
        this.labelSyncStrategy = labelSyncStrategy;
    }

    /**
     * Label settings: the text starts as "", and both flags read false until their setters run.
     */
    private String label = "";
    private boolean ignoreExistingLabelSpec;
    private boolean lockLabel;

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public boolean isIgnoreExistingLabelSpec()
    {
        return ignoreExistingLabelSpec;
    }

    public void setIgnoreExistingLabelSpec(boolean ignoreExistingLabelSpec)
    {
        this.ignoreExistingLabelSpec = ignoreExistingLabelSpec;
    }

    public boolean isLockLabel()
    {
        return lockLabel;
    }

    public void setLockLabel(boolean lockLabel)
    {
        this.lockLabel = lockLabel;
    }

    private String p4ExePath = "";

    public String getP4ExePath()
    {
        return p4ExePath;
    }

    public void setP4ExePath(String p4ExePath)
    {
        this.p4ExePath = p4ExePath;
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
     * A raw List, so nothing checks the element types; it stays null until getModules or
     * setModules runs.
     */
    private java.util.List modules;

    /**
     * Creates an empty ArrayList on first call and keeps it, so this never returns null and items
     * added to the returned list stay in this object; after setModules(null), the next call
     * creates a fresh empty list.
     */
    public java.util.List getModules()
    {
        if (modules == null)
            modules = new ArrayList();
        return modules;
    }

    /**
     * Stores the caller's list reference itself, so later changes made through either reference
     * show up in both.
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
}
