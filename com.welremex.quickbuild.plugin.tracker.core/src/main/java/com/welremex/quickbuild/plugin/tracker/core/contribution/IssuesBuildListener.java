/*
 * When a build finishes, builds an "issues" report with one row per distinct issue key found in
 * change comments. Each row gathers the change ids, repositories and modification counts, plus any
 * action a script recorded for that key. Keys with a script action but no comment get rows of
 * their own. Rows are then filled from the tracker, keeping only keys the tracker returns. The
 * result and the failed report are written under the build's publish dir in reports/<category id>
 * while a write lock is held. The remaining listener callbacks do nothing.
 */
package com.welremex.quickbuild.plugin.tracker.core.contribution;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.BuildListener;
import com.welremex.quickbuild.grid.GridJob;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommandParser;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;
import com.welremex.quickbuild.repositorysupport.BuildChangeset;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.LockUtils;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

public abstract class IssuesBuildListener implements BuildListener {
    
    protected abstract IssueTracker getTracker();

    protected abstract ReportCategory getCategory();

    /**
     * Only buildFinished does any work; this and the grid job callbacks are empty.
     */
    @Override
    public void buildStarted() {
    }
    
    @Override
    public void buildFinished() {
        Build build = Context.getBuild();
        List<BuildChangeset> changes = build.getChanges();
        // extract issues

		IssueTracker tracker = getTracker();
		// Every key that gets a row, in first-seen order; it drives the tracker fetch and the copy
		// into destReport.
		Set<String> issueKeys = new LinkedHashSet<String>();
		Pattern pIssue = tracker.getIssuePattern();
        
        ReportCategory category = getCategory();

		DataReport issueReport = category.createReport("issues");

        // Maps each issue key to its row position in issueReport, so later changes and the fetch
        // step can find the row again.
        Map<String, Integer> rowIndexes = CaseInsensitiveMap.create();
        // get issue actions already performed by scripts
        Map<String, String> issueActions = TrackerHelper.getIssueActions(category);
        
		for (BuildChangeset each : changes) {
		    String comment = each.getComment();
		    List<String> matched = CommandParser.getMatchedIssues(comment, pIssue);
			Set<String> keys = new LinkedHashSet<String>();
		    for (String pattern : matched) {
		        // The per-change set makes a comment that names ABC-1 twice add its change id only
		        // once.
		        keys.add(tracker.extractIssueKey(pattern));
		    }
		    if (keys.isEmpty())
		        continue;
		    
		    for (String key : keys) {
		        // an issue key mentioned in several changes shares one row
			    DataRow row;
			    Integer index = rowIndexes.get(key);
			    if (index == null) {
			        row = issueReport.addRow();
		            row.setValue("issueKey", key);
		            row.setValue("buildId", build.getId());
		            // keep track of the issue key to row index map
                    rowIndexes.put(key, issueReport.getRowsCount() - 1);
			    } else {
			        row = issueReport.getRow(index);
			    }
			        
			    
			    // append change and repository info
			    List<String> changeIds = (List<String>) row.getValue("changeIds");
			    List<String> repositories = (List<String>) row.getValue("repositories");
	            changeIds.add(each.getId());
	            repositories.add(each.getRepositoryName());
	
	            row.setValue("changeIds", changeIds);
	            row.setValue("repositories", repositories);
	            
	            // sum up modifications
	            int modifications = row.getInt("modifications") + each.getModifications().size();
	            row.setValue("modifications", modifications);
	            
	            // attach the action performed by scripts
	            if (issueActions.containsKey(key)) {
	                row.setValue("action", issueActions.get(key));
	                // action is attached only once per issue key
	                issueActions.remove(key);
	            }
	            // remember this issue
 				issueKeys.add(key);
		    }
		}
		
		// add rows for issue actions without relation to source change
		for (String each : issueActions.keySet()) {
		    // These rows have no change ids or repositories appended and no modifications set
		    // here.
		    DataRow row = issueReport.addRow();
		    row.setValue("buildId", build.getId());
			row.setValue("issueKey", each);
			row.setValue("action", issueActions.get(each));
	
			// add candidate and mapping
			rowIndexes.put(each, issueReport.getRowsCount() - 1);
	    	issueKeys.add(each);
		}
		
		// issue report after attributes are fetched from issue server
        DataReport destReport = category.createReport("issues");
		
		// fetch issues from remote server
		try {
		    // Only issues the tracker returns are copied into destReport, and destReport is what
		    // gets saved. On TrackerException, the original rows are saved instead.
		    Map<String, Issue> issues = tracker.fetchIssues(issueKeys);
		    for (String key: issueKeys) {
		        Integer index = rowIndexes.get(key);
		        // Never null, since every key in issueKeys was put into rowIndexes when its row
		        // was made.
		        DataRow row = issueReport.getRow(index);

		        Issue issue = issues.get(key);
		        if (issue != null) {
		            // The row takes the issue's properties, and only rows filled this way reach
		            // destReport.
		            row.fromBean(issue, true);
		            destReport.addRow(row.getValues());
		        }
		    }
        } catch (TrackerException e) {
            Context.getLogger().warn("Fetch issues from server failed! Use original data instead.", e);
            destReport = issueReport;
        }
        
		File categoryDir = new File(build.getPublishDir(), "reports/" + category.getId());
		// The write lock covers deleting and recreating the dir and both saves, and is released in
		// finally.
		Lock lock = LockUtils.lockForWrite(categoryDir);
		try {
		    if (categoryDir.exists()) {
		        if (Context.getLogger().isDebugEnabled())
		            Context.getLogger().info(new StringBuilder().append("Issues dir ").
		                append(categoryDir).append(" exists, it may be left ")
		                .append("from previous deleted build, delete it first.")
		                .toString());
		        FileUtils.deleteDir(categoryDir);
		    }
		    
		    FileUtils.createDir(categoryDir);
	        // The version file is written into the fresh dir before either report.
	        category.writeVersionFile(categoryDir);
			File dbDir = category.getReportDirOfBuild(build, "DEFAULT");
	        category.saveReport(dbDir, destReport);
	        // save failed report
	        DataReport failedReport = TrackerHelper.getFailedReport(category);
	        // The failed report from TrackerHelper is saved into the same DEFAULT dir as the
	        // issues report.
	        category.saveReport(dbDir, failedReport);
		} finally {
			lock.unlock();
		}
    }

	@Override
    public void jobStarted(GridJob job) {
    }
	
	@Override
    public void jobFinished(GridJob job) {
    }
}
