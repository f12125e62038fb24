/*
 * Publishes a build's issue report into the statistics database of its configuration. isApplicable
 * allows this only when the build's DEFAULT report has rows in "issues". doPublish loads that
 * report and opens the category database read-write. It removes rows of builds newer than the
 * previous finished build, updating the last-builds file to match, and then replaces this build's
 * own rows with the report. Publishing the same build twice therefore leaves a single copy of its
 * rows.
 */
package com.welremex.quickbuild.plugin.tracker.core.contribution;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.contribution.publisher.StatisticsReportPublisher;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.LastBuildsFile;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class IssueStatisticsProvider extends StatisticsReportPublisher {

    @Override
    public boolean isApplicable(Build build) {
        ReportCategory category = getCategory();
        File buildDir = category.getReportDirOfBuild(build, "DEFAULT");
        return category.getRowsCount(buildDir, "issues") > 0;
    }

    @Override
    protected void doPublish(Build build) {
        ReportCategory category = getCategory();
        File buildDir = category.getReportDirOfBuild(build, "DEFAULT");
        
    	// only the DEFAULT report dir is used
    	category.createCategoryDirOfStats(build.getConfiguration());
    	File statsDir = category.getReportDirOfStats(build.getConfiguration(), "DEFAULT");
    	if (!statsDir.exists()) {
    		FileUtils.createDir(statsDir);
    	}
    	
        // load current report
        DataReport issueReport = category.loadReport(buildDir, "issues", new Filter[0]);
        
        /*
         * Issue items of this build, or of builds newer than the previous
         * finished one, may already be in the stats database. Remove them
         * first.
         */
        CategoryDb db = category.getCategoryDb(statsDir);
        try {
	        db.open(DbStore.Mode.READ_WRITE, "IssueStatisticsProvider::doPublish");
	        LastBuildsFile lbf = new LastBuildsFile(statsDir);
	        lbf.load();
	        List<Long> ids = lbf.getBuildIds();
	        // The ids are reversed so the newest comes first and the loop can stop at the first id
	        // not above the previous finished build; with ids [10, 12, 15], previous finished 12
	        // and this build 16, only 15 is removed.
	        if (ids.size() > 0) {
	            Collections.reverse(ids);
                // check if it is already in stats
                Build previousFinished = build.getPreviousFinished();
                boolean hasRemoved = false;
                // With no previous finished build nothing is removed here, but this build's own
                // rows are still deleted below.
                if (previousFinished != null) {
                    for (Iterator<Long> it = ids.iterator(); it.hasNext(); ) {
                        Long each = it.next();
                        if (each <= previousFinished.getId()) {
                            // reached the border line
                            break;
                        }
                        Context.getLogger().info("Delete issues of build : " + each +  " which may be already deleted.");
                        it.remove();
                        hasRemoved = true;
                        db.update("DELETE FROM issues WHERE buildId=" + each);
                    }
                }
	            if (hasRemoved) {
	                // The remaining ids are saved back in ascending order only when something was
	                // removed.
	                Collections.sort(ids);
	                lbf.setBuildIds(ids);
	                lbf.save();
	            }
	        }		
			
            // Always clears this build's rows before saving, so a rerun does not add them twice.
            db.update("DELETE FROM issues where buildId = " + build.getId());
            category.saveReport(db, issueReport); 
        } finally {
            db.close();
        }
    }

}
