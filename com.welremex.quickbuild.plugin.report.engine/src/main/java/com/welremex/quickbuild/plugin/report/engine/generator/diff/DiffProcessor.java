/*
 * Compares the destination report with the same report set from an earlier build, handing each
 * pair of matching rows to the rules through the context. The earlier build is the newest id below
 * the current build's id in the configuration's latest.id list on the server node. Its report set
 * and category.version are copied to a temp dir, upgraded through the category, and loaded. Rows
 * pair on the diff columns; destination rows run first, then previous rows that nothing paired
 * with run with a null destination row.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.diff;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.exception.DatabaseException;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 基于上一次构建结果的报告进行比较
 *
 */
public class DiffProcessor extends ExpressionProcessor {
	private static final long serialVersionUID = 1L;

	/**
	 * Comma-separated names of destination columns that form the row key; when empty, the primary
	 * columns are used.
	 */
	@Alias(name="diffColumns")
	private String diffColumnNames;
	
	public DiffProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	protected void processResource(GeneratorResource resource) {
		GeneratorContext context = getContext();
		DataReport sourceReport = loadSourceReport(resource);
		DataReport destReport = context.getDestReport();

		DataColumn[] diffColumns = getDiffColumns(destReport.getMeta());
		
		Map<String, Integer> sourceIndexes = sourceReport.getRowIndexMap(diffColumns);
		// Holds the indexes of previous rows already paired, so each previous row pairs at most
		// once; a second destination row with the same key runs with a null source row.
		Set<Integer> visited = Sets.newHashSet();
		for (DataRow row : destReport.getRows()) {
			String key = row.getRowKeyString(diffColumns);
			Integer i = sourceIndexes.get(key);

			DataRow previousRow = null;
			if (i != null && !visited.contains(i)) {
				previousRow = sourceReport.getRow(i);
				visited.add(i);
			}

			context.setDestRow(row);
			context.setSourceRow(previousRow);
			for (AbstractRule rule : getRules()) {
				executeRule(rule);
			}
		}

		// Previous rows never paired, such as keys no longer present in the destination, run with
		// a null destination row.
		for (int i = 0; i < sourceReport.getRowsCount(); i++) {
			if (!visited.contains(i)) {
				DataRow row = sourceReport.getRow(i);
				context.setDestRow(null);
				context.setSourceRow(row);
				for (AbstractRule rule : getRules()) {
					executeRule(rule);
				}
			}
		}
	}

	/**
	 * Reads the latest.id list published for the current configuration and category, and returns
	 * the newest build whose id is below the current one and which the build manager can load.
	 * Returns null when the file is missing or blank or the list is empty.
	 */
	protected Build getPreviousBuild(Build currentBuild) {
		GeneratorContext context = GeneratorContext.getContext();
		ReportCategory category = context.getReportCategory();
		String reportset = context.getReportSet();
		
		Grid buildGrid = Quickbuild.getInstance(Grid.class);
		String str = null;
		// The temp file is deleted in the finally block, including on the early return when
		// latest.id is missing.
		File tempFile = FileUtils.createTempFile("diff");
		try {
			GridNode serverNode = buildGrid.getServerNode();
			GridNode localNode = buildGrid.getLocalNode();
			String categoryPath = Quickbuild.getServerService().getConfigurationPublishDir(currentBuild.getConfiguration().getId())
					+ "/" + category.getCategoryRelativeDir();
			String srcFile = categoryPath + "/"  +reportset + "/" + "latest.id";
			if(!serverNode.isFileExists(srcFile)) {
				// The warning is only logged when debug logging is enabled.
				if(getLogger().isDebugEnabled()) {
					getLogger().warn("File [" + srcFile + "] doesn't exist.");
				}
				return null;
			}
			buildGrid.transferFile(serverNode, 
					srcFile, 
					localNode, 
					tempFile.getAbsolutePath(), categoryPath, null);
			str = FileUtils.readFileAsString(tempFile);
		} finally {
			FileUtils.deleteFile(tempFile);
		}
		if(StringUtils.isBlank(str)) {
			return null;
		}
		List<Long> latestBuilds = (List<Long>) DataTypes.LIST_LONG.fromString(str, null);
		if(latestBuilds == null || latestBuilds.size() == 0) {
			return null;
		}
		Long currentId = currentBuild.getId();
		BuildManager bm = Quickbuild.getInstance(BuildManager.class);
		Build b = null;
		// The list is reversed in place so that later entries are tried first. Example: for [5, 8,
		// 12] and current id 10, the order becomes [12, 8, 5]; 12 is skipped, and 8 is returned if
		// it loads, else 5.
		Collections.reverse(latestBuilds);
		for(Long buildId : latestBuilds) {
			if(null != buildId && currentId > buildId) {
				b = bm.get(buildId);
				if(b != null) {
					return b;
				}
			}
		}
		// Reached only when no id qualified, so b is null here.
		return b;
	}
	
	@Override
	protected DataReport loadSourceReport(GeneratorResource resource) {
		GeneratorContext context = getContext();
		DataReport destReport = context.getDestReport();
		DataReport sourceReport = destReport.newInstance(false);
		
		Build currentBuild = context.getCurrentBuild();
		if (currentBuild == null) {
			return sourceReport;
		}
		File previousCategoryDir = null;
		try {
			Build previousBuild = getPreviousBuild(currentBuild);
			if (previousBuild ==null) {
				return sourceReport;
			}
			ReportCategory category = context.getReportCategory();
			String reportset = context.getReportSet();
			// The temp dir mirrors the published layout, with category.version at its root and the
			// report set in a subdir. The finally block deletes it on every exit once it has been
			// created.
			previousCategoryDir = FileUtils.createTempDir("previouscategory");
			File previousReportDir = new File(previousCategoryDir, reportset);
			FileUtils.createDir(previousReportDir);
			Grid buildGrid = Quickbuild.getInstance(Grid.class);
			GridNode serverNode = buildGrid.getServerNode();
			GridNode localNode = buildGrid.getLocalNode();
			String versionFileOnServer = Quickbuild.getServerService().getBuildPublishDir(previousBuild.getId()) + "/"
					+ category.getCategoryRelativeDir() + "/" + "category.version";
			String reportDirOnServer = Quickbuild.getServerService().getBuildPublishDir(previousBuild.getId()) + "/"
					+category.getReportSetRelativeDir(reportset);
			if(!serverNode.isFileExists(reportDirOnServer)) {
				getLogger().warn("Previous report dir [" + reportDirOnServer + "] doesn't exist on server node.");
				return sourceReport;
			}
			File versionFile = new File(previousCategoryDir, "category.version");
			
			if (getLogger().isDebugEnabled()) {
				getLogger().debug("Start transfering previous report from server [" + 
						reportDirOnServer + "] to local [" + previousReportDir + "]");
			}
			// Copies every file under the previous report set dir, then the category's version
			// file, so that the upgrade below has both.
			buildGrid.transferFiles(serverNode, reportDirOnServer, "**", localNode, 
					previousReportDir.getAbsolutePath(), false, false, reportDirOnServer, null);
			buildGrid.transferFile(serverNode,
					versionFileOnServer,
					localNode,
					versionFile.getAbsolutePath(), versionFileOnServer, null);
			// The upgrade runs on the copied dir, with the previous build in the migration
			// context, and must come before loadReport, which reads from that same dir.
			MigrationContext mc = new MigrationContext();
			mc.setBuild(previousBuild);
			mc.setCurrentBean(category);
			mc.setDir(previousCategoryDir);
			category.upgrade(previousCategoryDir, mc);
			ReportDataSource dataSource = resource.getReportResource();
			return category.loadReport(previousReportDir, dataSource);
		} catch (DatabaseException e) {
			getLogger().error("Load previous report " +
					 sourceReport.getReportName() + " failed!" , e);
			return sourceReport;
		} finally {
			if (previousCategoryDir != null) {
				FileUtils.deleteDir(previousCategoryDir);
			}
		}
	}
	
	protected DataColumn[] getDiffColumns(ReportMetaData meta) {
		// Splits on commas, trims each name and drops empty pieces, so "a, ,b " yields the columns
		// for a and b, in that order.
		if (Strings.isNullOrEmpty(diffColumnNames) ) {
            return meta.getPrimaryColumns();
		} 
		Iterator<String> it = Splitter.on(",").omitEmptyStrings().trimResults()
				.split(diffColumnNames).iterator();
		List<DataColumn> list = Lists.newArrayList();
        while(it.hasNext()) {
        	list.add(meta.getColumn(it.next()));	
        }
        return Iterables.toArray(list, DataColumn.class);
	}

	public String getDiffColumnNames() {
		return diffColumnNames;
	}

	public void setDiffColumnNames(String diffColumnNames) {
		this.diffColumnNames = diffColumnNames;
	}

	@Override
	public String getType() {
		return "DIFF";
	}

}
