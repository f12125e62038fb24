/*
 * Holds the extra columns a configuration adds to its build request listings and to its build
 * listings, as two independent editable lists with order values 100 and 200.
 */
package com.welremex.quickbuild.setting.configuration.customcolumn;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.setting.configuration.customcolumn.build.BuildCustomColumn;
import com.welremex.quickbuild.setting.configuration.customcolumn.buildrequest.BuildRequestCustomColumn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CustomColumnConfig implements Serializable {
    
    /**
     * Both lists start empty, so each getter returns an empty list rather than null until a setter
     * replaces it.
     */
    private List<BuildRequestCustomColumn> buildRequestCustomColumns = new ArrayList<>();
    
    private List<BuildCustomColumn> buildCustomColumns = new ArrayList<>();
    
    @Editable(order=100, description="Optionally add custom columns when display build requests of this configuration.")
    public List<BuildRequestCustomColumn> getBuildRequestCustomColumns() {
        return buildRequestCustomColumns;
    }

    /**
     * Both setters store the given list reference itself, so later changes made to that list show
     * through the getter.
     */
    public void setBuildRequestCustomColumns(List<BuildRequestCustomColumn> buildRequestCustomColumns) {
        this.buildRequestCustomColumns = buildRequestCustomColumns;
    }

    @Editable(order=200, description="Optionally add custom columns when display builds of this configuration.")
    public List<BuildCustomColumn> getBuildCustomColumns() {
        return buildCustomColumns;
    }

    public void setBuildCustomColumns(List<BuildCustomColumn> buildCustomColumns) {
        this.buildCustomColumns = buildCustomColumns;
    }

}
