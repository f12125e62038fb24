/*
 * Serializable bean carrying an XML file path, empty by default, and a removePasswords flag, false
 * by default; the accessors only read and write those two fields.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class BackupSettingFacade implements Serializable {

    private String xmlFilePath = "";

    public String getXmlFilePath() {
        return xmlFilePath;
    }

    public void setXmlFilePath(String xmlFilePath) {
        this.xmlFilePath = xmlFilePath;
    }

    private boolean removePasswords;

    public boolean isRemovePasswords() {
        return removePasswords;
    }

    public void setRemovePasswords(boolean removePasswords) {
        this.removePasswords = removePasswords;
    }
}
