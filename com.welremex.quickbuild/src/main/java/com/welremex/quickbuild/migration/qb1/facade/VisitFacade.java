/*
 * Carries per-visit view state as plain serializable get/set pairs with no logic: a selected
 * configuration id, three raw Sets of tree and selector state, and an auto-refresh flag that reads
 * false until set.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;
import java.util.Set;

public class VisitFacade implements Serializable
{
    /**
     * A boxed Long, so it can hold null, which is its value until a setter runs.
     */
    private Long selectedConfigurationId;

    /**
     * None of the three Sets is created lazily: each getter returns null until its setter runs,
     * and each setter stores the caller's Set reference itself, so changes through either
     * reference are shared.
     */
    private java.util.Set configurationTreeState;

    private java.util.Set configurationSelectorState;

    private boolean autoRefresh;

    private java.util.Set dashBoardTreeState;

    public Long getSelectedConfigurationId()
    {
        return selectedConfigurationId;
    }

    public void setSelectedConfigurationId(Long selectedConfigurationId)
    {
        this.selectedConfigurationId = selectedConfigurationId;
    }

    public java.util.Set getConfigurationTreeState()
    {
        return configurationTreeState;
    }

    public void setConfigurationTreeState(Set configurationTreeState)
    {
        this.configurationTreeState = configurationTreeState;
    }

    public java.util.Set getConfigurationSelectorState()
    {
        return configurationSelectorState;
    }

    public void setConfigurationSelectorState(Set configurationSelectorState)
    {
        this.configurationSelectorState = configurationSelectorState;
    }

    public boolean isAutoRefresh()
    {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh)
    {
        this.autoRefresh = autoRefresh;
    }

    public java.util.Set getDashBoardTreeState()
    {
        return dashBoardTreeState;
    }

    public void setDashBoardTreeState(Set dashBoardTreeState)
    {
        this.dashBoardTreeState = dashBoardTreeState;
    }
}
