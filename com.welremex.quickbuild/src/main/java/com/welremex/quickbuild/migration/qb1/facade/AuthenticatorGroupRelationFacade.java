/*
 * Serializable bean pairing a group value with an authenticator value, both nullable Long numbers,
 * plus its own id and an entityVersion counter that starts at 0; setters store values as given
 * without checks.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class AuthenticatorGroupRelationFacade implements Serializable {

    private Long group;

    private Long authenticator;

    private Long id;

    private int entityVersion;

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public Long getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(Long authenticator) {
        this.authenticator = authenticator;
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
