/*
 * Supplies a fixed set of issue keys that the user types as one string.
 */
package com.welremex.quickbuild.plugin.tracker.core.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

public abstract class AbstractSpecifiedIssueProvider implements IssueProvider{

    private static final long serialVersionUID = 1L;

    /**
     * Raw key text as entered, keys separated by spaces.
     */
    private String list;

    @Editable(name="Issue keys", description="Specified issue keys, space to separate each.")
    @NotEmpty
    @Scriptable
    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }

    @Override
    public Set<String> getIssueKeys() {
        // Splits on whitespace and drops empty tokens, so "A-1  A-2 A-1" gives the set {A-1, A-2};
        // a null or empty list returns an immutable empty set that callers cannot add to.
        String list = getList();
        if (StringUtils.isEmpty(list))
            return Collections.emptySet();
        else
            return new HashSet<String>(Arrays.asList(StringUtils.split(list)));
    }

}
