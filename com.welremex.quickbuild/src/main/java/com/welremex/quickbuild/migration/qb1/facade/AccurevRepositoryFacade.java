/*
 * Holds the settings of one repository as a plain serializable bean, where each property is a
 * private field with a getter that returns it and a setter that stores the given value unchanged.
 * No method validates or converts input, and members share nothing but their own fields. String
 * properties start empty, the date starts null, the syncReplica flag false and the quiet period
 * zero, so an untouched instance reads back mostly as blanks rather than nulls.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccurevRepositoryFacade implements Serializable {

    /**
     * Every String field in this class starts as an empty string, so its getter returns "" rather
     * than null unless a caller explicitly sets null.
     */
    private String userName = "";

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    private String password = "";

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private String stream = "";

    public String getStream() {
        return stream;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    private String transaction = "";

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    /**
     * Kept as one String; nothing here splits it into separate stream names.
     */
    private String additionalStreamsToDetectChangesFrom = "";

    public String getAdditionalStreamsToDetectChangesFrom() {
        return additionalStreamsToDetectChangesFrom;
    }

    public void setAdditionalStreamsToDetectChangesFrom(
            String additionalStreamsToDetectChangesFrom) {
        this.additionalStreamsToDetectChangesFrom = additionalStreamsToDetectChangesFrom;
    }

    private String referenceTree = "";

    private boolean syncReplica;

    public String getReferenceTree() {
        return referenceTree;
    }

    public void setReferenceTree(String referenceTree) {
        this.referenceTree = referenceTree;
    }

    public boolean isSyncReplica() {
        return syncReplica;
    }

    public void setSyncReplica(boolean syncReplica) {
        this.syncReplica = syncReplica;
    }

    private String accurevExecutablePath = "";

    public String getAccurevExecutablePath() {
        return accurevExecutablePath;
    }

    public void setAccurevExecutablePath(String accurevExecutablePath) {
        this.accurevExecutablePath = accurevExecutablePath;
    }

    private String revisionLogBase = "";

    /**
     * Defaults to 0; any long, negatives included, is stored as given.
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
     * Raw List, so elements of any type can be added; it stays null until first read or set.
     */
    private List modules;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Creates an empty ArrayList on the first call while the field is null and keeps it, so
     * callers always get a list, and additions through the returned reference change this bean.
     * After setModules(null), the next call creates a fresh empty list.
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

    /**
     * Starts null, unlike the String fields; the setter keeps the very Date object the caller
     * passes.
     */
    private Date checkoutDate;

    public String getLoginMappingName() {
        return loginMappingName;
    }

    public void setLoginMappingName(String loginMappingName) {
        this.loginMappingName = loginMappingName;
    }

    public Date getCheckoutDate() {
        return checkoutDate;
    }

    public void setCheckoutDate(Date checkoutDate) {
        this.checkoutDate = checkoutDate;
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
