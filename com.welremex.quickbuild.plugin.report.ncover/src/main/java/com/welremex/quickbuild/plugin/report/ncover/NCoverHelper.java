/*
 * Computes coverage ratios from the visited and unvisited counts in a data row. It also builds the
 * stats query, whose aggregated columns keep the per-row column names, so the same coverage
 * methods work on grouped rows.
 */
package com.welremex.quickbuild.plugin.report.ncover;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.StatsQuery;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;

import java.util.Arrays;

public class NCoverHelper {
	
	/**
	 * Adds the visited and unvisited counts to get the total, then passes the visited count and
	 * the total to MathUtils.divide; with vsp 30 and usp 10 it divides 30 by 40.
	 */
	public static double getCoverage(DataRow row, String visited, String unvisited) {
		Long v = row.getLong(visited);
		Long u = row.getLong(unvisited);
		
		Long total = v + u;
		return MathUtils.divide(v, total);
	}
	
	public static double getSymbolCoverage(DataRow row) {
		return getCoverage(row, "vsp", "usp");
	}

	public static double getBranchCoverage(DataRow row) {
		return getCoverage(row, "vbp", "ubp");
	}

	public static double getMethodCoverage(DataRow row) {
		return getCoverage(row, "vm", "um");
	}

	public static double getLineCoverage(DataRow row) {
		return getCoverage(row, "vl", "ul");
	}
	
	/**
	 * Each alias repeats its source column. Percentages and complexity averages are averaged,
	 * maximums are kept and counts are summed.
	 */
	public static String[] GROUP_COLUMNS = new String[]{
		"AVG(acp) AS acp", "AVG(afp) AS afp", "AVG(abp) AS abp", "AVG(acc) AS acc", 
		"AVG(ccavg) AS ccavg", "MAX(ccmax) AS ccmax", "MAX(mvc) AS mvc", "SUM(ubp) AS ubp", 
		"SUM(ul) AS ul", "SUM(um) AS um", "SUM(usp) AS usp", "SUM(vbp) AS vbp", 
		"SUM(vl) AS vl", "SUM(vsp) AS vsp", "SUM(vm) AS vm", "SUM(svc) AS svc"
	};
	
	/**
	 * Puts a row count aliased TOTALS ahead of the group columns.
	 */
	public static StatsQuery getStatsQuery() {
		StatsQuery query = new StatsQuery();
		
		query.setSelectColumns(Iterables.toArray(
				ImmutableList.<String>builder().add("COUNT(*) AS TOTALS").addAll(
						Arrays.asList(GROUP_COLUMNS)).build(), String.class));
		
		return query;
	}
		
}
