/*
 * Helpers shared by the parsers. Setters copy one numeric attribute of an element into a fixed row
 * key. Other helpers turn JVM method descriptors into readable signatures, find a source file
 * under a list of directories, and pick line colours. parseBlock turns one line element into a
 * CoberturaLine with its hits and branch counts.
 */
package com.welremex.quickbuild.plugin.report.cobertura.parser;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.cobertura.CoberturaLine;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class CoberturaUtils {

	/**
	 * Each setter stores the Number from numberValueOf for one attribute under a fixed row key.
	 */
	static void setLinesTotal(DataRow row, Element node) {
		row.setValue("linesTotal", node.numberValueOf("./@lines-valid"));
	}
	
	static void setLinesDetected(DataRow row, Element node) {
		row.setValue("linesDetected", node.numberValueOf("./@lines-covered"));
	}
	
	static void setBranchesTotal(DataRow row, Element node) {
		row.setValue("branchesTotal", node.numberValueOf("./@branches-valid"));
	}
	
	static void setBranchesDetected(DataRow row, Element node) {
		row.setValue("branchesDetected", node.numberValueOf("./@branches-covered"));
	}
	
	static void setLineCoverage(DataRow row, Element node) {
		row.setValue("lineCoverage", node.numberValueOf("./@line-rate"));
	}
	
	static void setBranchCoverage(DataRow row, Element node) {
		row.setValue("branchCoverage", node.numberValueOf("./@branch-rate"));
	}
	
	static void setComplexity(DataRow row, Element node) {
		row.setValue("complexity", node.numberValueOf("./@complexity"));
	}
	
	
	/**
	 * 'Ljava/lang/String' becomes 'String' by cutting after the last slash. A one-character
	 * descriptor such as 'I' becomes its primitive name. Anything else, such as '[I', is returned
	 * unchanged.
	 */
	static String getJavaShortType(String type) {
		int pos = type.lastIndexOf("/");
		if (pos > 0) {
			type = type.substring(pos+1);
		} else if (type.trim().length() == 1) {
			type = getBasicType(type.charAt(0));
		}
		
		return type;
	}

	/**
	 * Maps one JVM descriptor character to a readable name. '[' and 'L' only mark array and object
	 * types, giving '[]' and 'Object'. Any unknown character is returned as itself.
	 */
	static String getBasicType(char c) {
		switch (c) {
		case 'I': return "int";
		case 'V': return "void";
		case 'Z': return "boolean";
		case 'B': return "byte";
		case 'C': return "char";
		case 'S': return "short";
		case 'F': return "float";
		case 'J': return "long";
		case 'D': return "double";
		case '[': return "[]";
		case 'L': return "Object";
		default: return String.valueOf(c);
		}
	}
	
	/**
	 * Null or empty gives an empty string. Input without ')' is returned unchanged.
	 */
	static String parseSignature(String signature) {
		if (Strings.isNullOrEmpty(signature)) {
			return "";
		}

		int pos = signature.lastIndexOf(")");

		// this usually should not happen 
		if (pos < 0) {
			return signature;
		}
		
		
		// The descriptor is assumed to start with '('. Parameters run from index 1 to the last
		// ')', and everything after that is the return type.
		String paramstr = signature.substring(1, pos);
		String returnType = signature.substring(pos+1);

		Iterator<String> it = Splitter.on(";").omitEmptyStrings().trimResults().split(paramstr).iterator();
		List<String> params = Lists.newArrayList();
		while (it.hasNext()) {
			String p = it.next();
			// Leading primitive characters of a token are emitted one by one until an object or
			// array marker, and the remainder goes through getJavaShortType. Example:
			// '(ILjava/lang/String;[I)V' splits into 'ILjava/lang/String' and '[I', giving 'int',
			// 'String' and '[I'. 'V' becomes 'void', so the result is '(int,String,[I) : void'.
			while (p.length() > 0 && p.charAt(0) != 'L' && p.charAt(0) != '[') {
				params.add(getBasicType(p.charAt(0)));
				p = p.substring(1);
			}
			if (p.length() > 0) {
				params.add(getJavaShortType(p));
			}
		}
		
		return "(" + Joiner.on(",").skipNulls().join(params) + ") : " + getJavaShortType(returnType) ;
	}
	
	/**
	 * Directories are tried in list order, and the first existing one that contains fileName wins.
	 * An empty list, or no match, returns null.
	 */
	static String getAbsolutePath(List<String> sources, String fileName) {
		if (sources.isEmpty())
			return null;
		
		for (String each : sources) {
			File file = new File(each);
			if (file.exists()) {
				file = new File(file, fileName);
				if (file.exists()) {
					return file.getAbsolutePath();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Hex RGB strings without '#', one for covered lines and one for uncovered lines.
	 */
	static String getLineColor(boolean covered) {
		if (covered)
			return "008C00";
		else
			return "FF1A00";
	}
	
	/**
	 * For fractional coverage the shared coverage colour scale is used.
	 */
	static String getLineColor(double coverage) {
		return ReportUtils.getCoverageColor(coverage);
	}
	
	/**
	 * Each Cobertura line becomes a block that starts and ends on its number attribute, or on 0
	 * when the number is null.
	 */
	static CoberturaLine parseBlock(Element node) {
		CoberturaLine block = new CoberturaLine();
		Number number = node.numberValueOf("./@number");
		int lineno = number == null? 0: number.intValue();
		block.setStartLine(lineno);
		block.setEndLine(lineno);
		int hits = node.numberValueOf("./@hits").intValue();
		block.setHits(hits);
		
		String conditionals = node.attributeValue("condition-coverage");
		if (!Strings.isNullOrEmpty(conditionals)) {
			// The counts are taken from between the parentheses, so '50% (1/2)' sets 1 branch
			// detected and 2 total. Without the attribute, the branch setters are not called.
			String[] conditions = StringUtils.split(StringUtils.substringBetween(conditionals, "(", ")"), "/");
			block.setBranchesDetected(Integer.valueOf(conditions[0]));
			block.setBranchesTotal(Integer.valueOf(conditions[1]));
		}
		
		return block;
	}
}
