/*
 * Carries one user preference, a page refresh interval, as a serializable long property that reads
 * 0 until set.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class UserPreferenceFacade implements Serializable
{
    private long pageRefreshInterval;

    public long getPageRefreshInterval()
    {
        return pageRefreshInterval;
    }

    public void setPageRefreshInterval(long pageRefreshInterval)
    {
        this.pageRefreshInterval = pageRefreshInterval;
    }
}
