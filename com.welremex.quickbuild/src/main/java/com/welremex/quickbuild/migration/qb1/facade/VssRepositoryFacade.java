/*
 * Holds one repository's connection, tool-path and checkout settings as plain mutable properties,
 * each with a getter and setter and no validation. Every String field starts as "", quietPeriod at
 * 0 and checkoutDate at null. getModules() creates and keeps an empty list on first read, so items
 * added to it persist without a prior setModules call. The class is Serializable so instances can
 * pass through Java serialization.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VssRepositoryFacade implements Serializable
{
    /**
     * Setters store whatever they receive, so passing null replaces the "" default and the getter
     * then returns null.
     */
    private String vssDbPath = "";

    public String getVssDbPath()
    {
        return vssDbPath;
    }

    public void setVssDbPath(String vssDbPath)
    {
        this.vssDbPath = vssDbPath;
    }

    private String vssUser = "";

    public String getVssUser()
    {
        return vssUser;
    }

    public void setVssUser(String vssUser)
    {
        this.vssUser = vssUser;
    }

    private String vssPassword = "";

    public String getVssPassword()
    {
        return vssPassword;
    }

    public void setVssPassword(String vssPassword)
    {
        this.vssPassword = vssPassword;
    }

    private String ssExePath = "";

    public String getSsExePath()
    {
        return ssExePath;
    }

    public void setSsExePath(String ssExePath)
    {
        this.ssExePath = ssExePath;
    }

    /**
     * Kept as raw text; nothing in this class parses it or checks that it is a usable pattern.
     */
    private String dateTimeFormat = "";

    public String getDateTimeFormat()
    {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat)
    {
        this.dateTimeFormat = dateTimeFormat;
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

    private java.util.List modules;

    /**
     * Lazily creates and keeps an empty ArrayList, so it never returns null; after
     * setModules(null), the next call starts a new empty list.
     */
    public java.util.List getModules()
    {
        if (modules == null)
            modules = new ArrayList();
        return modules;
    }

    /**
     * Stores the caller's list reference itself, so later changes through either reference are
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
