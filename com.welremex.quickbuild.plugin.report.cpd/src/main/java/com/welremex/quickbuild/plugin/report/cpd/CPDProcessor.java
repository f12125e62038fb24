/*
 * Turns each duplication element of a CPD XML report into one data row. The XPathProcessor base
 * supplies a context holding the current element and the row being filled. The row gets a random
 * id, the line and token counts, the duplicated code, and one DuplicateFile for every file child,
 * with each path passed through ReportUtils.getRelativePath against the build workspace.
 */
package com.welremex.quickbuild.plugin.report.cpd;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.dom4j.Element;

public class CPDProcessor extends XPathProcessor {
	private static final long serialVersionUID = 1L;

	public CPDProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	protected void processCurrentElement() {
		GeneratorContext context = this.getContext();
		DataRow destRow = context.getDestRow();
		
		Element element = context.getCurrentElement();
		// A new random UUID is drawn on each call, so two duplications with identical attributes
		// still get distinct uid values.
		destRow.setValue("uid", UUID.randomUUID().toString());
		destRow.setValue("lines", XMLHelper.getIntOfXPath(element, "./@lines"));
		destRow.setValue("tokens", XMLHelper.getIntOfXPath(element, "./@tokens"));
		destRow.setValue("codefragment", XMLHelper.getStringOfXPath(element, "./codefragment"));
		
		List<DuplicateFile> files = new ArrayList<>();
		// Each file child marks one copy of the fragment; with no file children the list stays
		// empty, and DuplicationPanel then hides the row.
		List<Element> nodes = (List) element.selectNodes("./file");
		
		String workspacePath = context.getWorkspaceDir();
		
		for(Element node : nodes){
			DuplicateFile file = new DuplicateFile();
			file.setLine(XMLHelper.getIntOfXPath(node, "./@line"));
			String path = XMLHelper.getStringOfXPath(node, "./@path");
			// DuplicationPanel later hands this path to Build.readSourceFile when the user opens
			// the source.
			path = ReportUtils.getRelativePath(path, workspacePath);
			file.setPath(path);
			files.add(file);
		}
		destRow.setValue("duplicateFiles", files);
	}
}
