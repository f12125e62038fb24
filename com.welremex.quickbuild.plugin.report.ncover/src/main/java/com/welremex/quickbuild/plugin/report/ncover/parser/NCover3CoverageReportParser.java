/*
 * Builds per-method, per-document and per-class coverage rows from an NCover 3 coverage XML tree
 * read with dom4j. The method and document reports pass seqpnt elements through calcData. calcData
 * writes visited and unvisited counts of sequence points, branch points and lines onto the row,
 * and NCoverHelper then derives the coverage values from that row. The class report reads no XML;
 * it folds finished method rows together, so the method report must be generated first.
 */
package com.welremex.quickbuild.plugin.report.ncover.parser;

import com.google.common.collect.Maps;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.ncover.NCoverHelper;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class NCover3CoverageReportParser {
	/**
	 * calcData counts a seqpnt as a sequence point or a branch point only when its fl equals one
	 * of these; a seqpnt with any other fl still adds to the line counts.
	 */
	final static long LINE_TYPE = 65536;
	final static long BRANCH_TYPE = 131072;
	
	public static void generateMethodReport(final DataReport report, final Document doc) {
		List<Element> nodes = (List) doc.selectNodes("//method");
		for (Element each : nodes) {
			DataRow row = report.addRow();
			
			String className = each.valueOf("../@signature");
			row.setValue("nsName", ReportUtils.getPackageNameFromClassName(className));
			row.setValue("className", ReportUtils.getClassNameFromClassName(className));
			row.setValue("signature", each.attributeValue("signature"));
			// selectSingleNode returns the first seqpnt in document order anywhere under the
			// parent whose doc is positive; if there is none, the row gets no docId.
			Element e = (Element) each.selectSingleNode("..//seqpnt[@doc>0][1]");
			if (e!=null) {
				row.setValue("docId", Long.valueOf(e.attributeValue("doc")));
			}
			
			long methodVc = Long.valueOf(each.attributeValue("vc"));
			// A method counts as one unit: visit count 5 gives vm 1 and um 0, and visit count 0
			// gives vm 0 and um 1.
			long um = methodVc>0?0:1;
			long vm = methodVc>0?1:0;
			
			// A single method's complexity is both its maximum and its average;
			// generateClassReport combines these per class.
			int cc = Integer.valueOf(each.attributeValue("cc"));
			row.setValue("ccmax", cc);
			row.setValue("ccavg", cc);
			
			List<Element> seqpnts = each.elements("seqpnt");
			
			row.setValue("um", um);
			row.setValue("vm", vm);
			
			calcData(row, seqpnts);
			
			row.setValue("symbolCoverage", NCoverHelper.getSymbolCoverage(row));
			row.setValue("branchCoverage", NCoverHelper.getBranchCoverage(row));
			row.setValue("methodCoverage", NCoverHelper.getMethodCoverage(row));
		}
	}
	
	/**
	 * An empty list stores six zeros, and a point counts as visited when its vc is positive.
	 */
	private static void calcData(DataRow row, List<Element> seqpnts) {
		long vsp = 0, usp = 0, vbp = 0, ubp = 0, vl = 0, ul = 0;
		
		for(Element seq : seqpnts) {
			long fl = Long.valueOf(seq.attributeValue("fl"));
			int vc = Integer.valueOf(seq.attributeValue("vc"));
			
			if(fl == LINE_TYPE) {
				if (vc>0) vsp++;
				else usp++;
			} else if(fl == BRANCH_TYPE) {
				if (vc>0) vbp++;
				else ubp++;
			}
			
			int startline = Integer.valueOf(seq.attributeValue("l"));
			int endline = Integer.valueOf(seq.attributeValue("el"));
			// Spans are inclusive: l 10 and el 12 add 3 to vl when visited, or to ul otherwise.
			if (vc>0) vl += endline - startline + 1;
			else ul += endline - startline + 1;
		}
		
		row.setValue("vbp", vbp);
		row.setValue("ubp", ubp);
		row.setValue("vsp", vsp);
		row.setValue("usp", usp);
		
		row.setValue("vl", vl);
		row.setValue("ul", ul);
	}
	
	public static void generateDocReport(final DataReport report, final Document doc) {
		List<Element> nodes = (List) doc.selectNodes("//doc");
		String workspaceDir = GeneratorContext.getContext().getWorkspaceDir();
		for (Element each : nodes) {
			DataRow row = report.addRow();
			Long docId = Long.valueOf(each.attributeValue("id"));
			row.setValue("docId", docId);
			row.setValue("fileUrl", ReportUtils.getRelativePath(
					each.attributeValue("url"), workspaceDir));
			
			// Matches every seqpnt in the document with this doc id, whichever method holds it.
			List<Element> seqpnts = (List) doc.selectNodes("//seqpnt[@doc="+docId+"]");
			calcData(row, seqpnts);
			row.setValue("symbolCoverage", NCoverHelper.getSymbolCoverage(row));
			row.setValue("branchCoverage", NCoverHelper.getBranchCoverage(row));
			row.setValue("methodCoverage", NCoverHelper.getMethodCoverage(row));
		}
	}
	
	/**
	 * Holds a running complexity total and count for one class key; as a non-static inner class it
	 * can only be created inside an instance method such as generateClassReport.
	 */
	private class CCAvg {
		int cctotal = 0;
		int num = 0;
		double getAvg() {
			return MathUtils.divide(cctotal, num);
		};
	}
	
	/**
	 * Works in two passes: sums go into the class rows first, and coverage and average complexity
	 * are set once every sum is final.
	 */
	public void generateClassReport(DataReport methods, DataReport classes) {
		Map<String, Integer> map = Maps.newHashMap();
		Map<String, CCAvg> cclist = Maps.newHashMap();
		for(DataRow src : methods.getRows()) {
			Long docId = src.getLong("docId");
			String nsName = src.getValueAsString("nsName");
			String className = src.getValueAsString("className");
			// Rows that share namespace, class name and docId merge; the same class under another
			// docId gets its own row.
			String key = nsName+"."+className+"."+docId;
			
			DataRow dest;
			if (map.containsKey(key)) {
				dest = classes.getRow(map.get(key));
			} else {
				// The row count before addRow is kept as the new row's index for later getRow
				// calls.
				map.put(key, classes.getRowsCount());
				dest = classes.addRow();
				
				dest.setValue("docId", docId);
				dest.setValue("nsName", nsName);
				dest.setValue("className", className);
			}

			dest.setValue("vsp",  dest.getLong("vsp") + src.getLong("vsp"));
			dest.setValue("usp",  dest.getLong("usp") + src.getLong("usp"));
			dest.setValue("vbp",  dest.getLong("vbp") + src.getLong("vbp"));
			dest.setValue("ubp",  dest.getLong("ubp") + src.getLong("ubp"));
			dest.setValue("vm",  dest.getLong("vm") + src.getLong("vm"));
			dest.setValue("um",  dest.getLong("um") + src.getLong("um"));
			dest.setValue("vl",  dest.getLong("vl") + src.getLong("vl"));
			dest.setValue("ul",  dest.getLong("ul") + src.getLong("ul"));
			
			int cc = src.getInt("ccmax");
			dest.setValue("ccmax", Math.max(dest.getInt("ccmax"), cc));
			
			if (cclist.containsKey(key)) {
				CCAvg a = cclist.get(key);
				a.cctotal += cc;
				a.num ++;
				cclist.put(key, a);
			} else {
				CCAvg a = new CCAvg();
				a.cctotal += cc;
				a.num ++;
				cclist.put(key, a);
			}
		}
		
		for(DataRow dest : classes.getRows()) {
			Long docId = dest.getLong("docId");
			String nsName = dest.getValueAsString("nsName");
			String className = dest.getValueAsString("className");
			String key = nsName+"."+className+"."+docId;
			
			dest.setValue("symbolCoverage", NCoverHelper.getSymbolCoverage(dest));
			dest.setValue("branchCoverage", NCoverHelper.getBranchCoverage(dest));
			dest.setValue("methodCoverage", NCoverHelper.getMethodCoverage(dest));
			// Methods with cc 2 and 4 in one class leave cctotal 6 and num 2 for MathUtils.divide.
			CCAvg a = cclist.get(key);
			dest.setValue("ccavg", a.getAvg());
		}
	}
	
	public void generateNamespaceReport(DataReport classes, DataReport namespaces) {
		
	}
}
