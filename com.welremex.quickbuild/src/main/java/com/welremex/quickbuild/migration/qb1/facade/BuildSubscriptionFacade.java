/*
 * Serializable bean tying a configuration value to a user value, both nullable Long numbers, with
 * notification condition and method strings, a creation date, an id and an entityVersion.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.Date;

public class BuildSubscriptionFacade implements Serializable {

    private Long configuration;

    private Long user;

    public Long getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Long configuration) {
        this.configuration = configuration;
    }

    public Long getUser() {
        return user;
    }

    public void setUser(Long user) {
        this.user = user;
    }

    /**
     * Both notification strings default to empty, while createDate, id and the two Long links
     * default to null and entityVersion to 0.
     */
    private String notifyCondition = "";

    private Date createDate;

    public String getNotifyCondition() {
        return notifyCondition;
    }

    public void setNotifyCondition(String notifyCondition) {
        this.notifyCondition = notifyCondition;
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * Stores the caller's Date object itself, so later changes to that object show through
     * getCreateDate.
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    private String notifyMethod = "";

    private Long id;

    private int entityVersion;

    public String getNotifyMethod() {
        return notifyMethod;
    }

    public void setNotifyMethod(String notifyMethod) {
        this.notifyMethod = notifyMethod;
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
