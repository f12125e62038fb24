/*
 * Turns one FindBugs XML result file into report data for a build. processResource reads the XML,
 * collects the listed source directories, may rename the working directory after the project,
 * saves the category, pattern and code description reports there, and then adds one row per
 * BugInstance to the context's destination report. The shared GeneratorContext carries the report
 * set, working directory, workspace, destination report and resources between steps. The file- and
 * class-statistics methods swap their own report and resources into that context before running a
 * group processor, then read the result back from it.
 */
package com.welremex.quickbuild.plugin.report.findbugs.generator;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;
import com.welremex.quickbuild.plugin.report.engine.datastore.duplicate.AlwaysNewValue;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.web.page.source.Block;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

@SuppressWarnings({"unused", "unchecked", "rawtypes"})
public class BugProcessor extends XPathProcessor {

	private static final long serialVersionUID = 1L;

	public BugProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	protected void processResource(GeneratorResource resource) {
		// A missing input file is skipped and nothing is written for it.
		File inputFile = resource.getFile();
        if(!inputFile.exists()){
			return;
		}

        Document doc = XMLHelper.readXML(inputFile);
        Element root = doc.getRootElement();
        
        List<String> srcDirs = Lists.newArrayList();
        // The absolute path picks only SrcDir elements under Project under a BugCollection root;
        // an empty list just leaves getRelativePath with no source roots.
        List<Element> nodes = (List) root.selectNodes("/BugCollection/Project/SrcDir");
        for (Element each: nodes) {
        	srcDirs.add(each.getTextTrim());
        }
                
        GeneratorContext context = GeneratorContext.getContext();
        
        String projectName = root.valueOf("./Project/@projectName");
        // The rename happens only while the report set is still "DEFAULT", the XML names a
        // non-empty project, and that name differs from the report set; for example, working dir
        // work/a with projectName core becomes work/core.
        if ((Objects.equal(context.getReportSet(), "DEFAULT") && !Strings.isNullOrEmpty(projectName)) && 
        			!Objects.equal(projectName, context.getReportSet())) {
        	File oldWorkingDir = context.getWorkingDir();
        	File newWorkingDir = new File(oldWorkingDir.getParentFile(), projectName);
        	// The guard requires the new directory to resolve inside the old directory's parent
        	// and not equal to it, so a name such as .. that resolves elsewhere leaves everything
        	// unchanged.
        	if (isInsideDir(oldWorkingDir.getParentFile(), newWorkingDir)) {
	        	// The report set is changed before the move, but the context's working dir is
	        	// changed only after the move succeeds; a failed move is rethrown unchecked.
	        	context.setReportSet(projectName);
	        	
				try {
					FileUtils.moveDirectory(oldWorkingDir, newWorkingDir);
				} catch (IOException e) {
					throw Throwables.propagate(e);
				}
	        	
				context.setWorkingDir(newWorkingDir);
        	}
        }
        
		File dbDir = context.getWorkingDir();
		
        generateBugDescriptions(root, dbDir);
        generateBugCollection(root, srcDirs);
	}
	
	// Compares canonical paths, so symlinks and .. segments are resolved first, and a null base
	// stands for the process's current directory. With base /w, the file /w/core gives prefix /w/
	// and true, while /w itself and /wx give false because of the required separator and the extra
	// length. An IO failure while canonicalizing is rethrown unchecked.
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			String path = file.getCanonicalPath();
			return path.startsWith(prefix) && path.length() > prefix.length();
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}
	
	// Adds one row per direct BugInstance child of the root to the context's destination report
	// and returns that same report. Each row holds identity, category, pattern, messages and
	// priority, plus the first Class split into package and simple name. It also holds the first
	// SourceLine's path made relative to the source dirs and workspace, every nested Message text,
	// and one start/end block per SourceLine.
	private DataReport generateBugCollection(Element root, List<String> srcDirs) {
		this.getLogger().info("generating bugcategory report ...");
		DataReport report = getContext().getDestReport();
		List<Element> nodes = root.elements("BugInstance");

		String workspacePath = GeneratorContext.getContext().getWorkspaceDir();
		for (Element each: nodes) {
			DataRow row = report.addRow();
			row.setValue("instanceHash", each.valueOf("./@instanceHash"));
			row.setValue("instanceOccurrenceNumber", DataTypes.INTEGER.fromString(each.valueOf("./@instanceOccurrenceNum"), null));
			
			row.setValue("categoryName", each.valueOf("./@category"));
			row.setValue("patternType", each.valueOf("./@type"));
			row.setValue("abbrev", each.valueOf("./@abbrev"));

			row.setValue("shortMessage", each.valueOf("./ShortMessage"));
			row.setValue("longMessage", each.valueOf("./LongMessage"));
			Integer p = (Integer) DataTypes.INTEGER.fromString(each.valueOf("./@priority"));
			// Priority 1 maps to HIGH, 2 to MEDIUM and 3 to NORMAL; a null parse becomes 4 and,
			// like any other number, falls through to EXP.
			if (p == null) {
				p = 4;
			}
			if (p == 1) {
				row.setValue("priority", "HIGH");
			} else if (p == 2) {
				row.setValue("priority", "MEDIUM");
			} else if (p == 3) {
				row.setValue("priority", "NORMAL");
			} else {
				row.setValue("priority", "EXP");
			}
			
			String className = each.valueOf("./Class[1]/@classname");
			String packageName = ReportUtils.getPackageNameFromClassName(className);
			className = ReportUtils.getClassNameFromClassName(className);
			row.setValue("packageName", packageName);
			row.setValue("className", className);
			
			String sourcePath = each.valueOf("./SourceLine[1]/@sourcepath");
			sourcePath = ReportUtils.getRelativePath(srcDirs, sourcePath, workspacePath);
			row.setValue("fileName", sourcePath);
			
			List<String> messages = Lists.newArrayList();
			List<Element> elements = (List) each.selectNodes(".//Message");
			for (Element e: elements) {
				messages.add(e.getText());
			}
			
			row.setValue("detailMessages", messages);
			
			List<Block> blocks = Lists.newArrayList();
			elements = (List) each.selectNodes("./SourceLine");
			for (Element e: elements) {
				Block block = new Block();

				// A missing start or end attribute defaults to 0, so a SourceLine without line
				// numbers still yields a block.
				int startLine = XMLHelper.getInt(e, "start", 0);
				int endLine = XMLHelper.getInt(e, "end", 0);
				
				block.setStartLine(startLine);
				block.setEndLine(endLine);
				
				blocks.add(block);
			}
			
			row.setValue("sourceLines", blocks);
		}
		
		return report;
	}
	
	// Swaps the given report in as the context's destination and runs a BugDiffProcessor over it.
	// It returns whatever destination report the diff leaves, and clears the slot to null first so
	// later steps start empty.
	DataReport diffPrevious(DataReport bugReport) {
		GeneratorContext context = getContext();
		context.setDestReport(bugReport);
		
		BugDiffProcessor diffProcessor = new BugDiffProcessor(getCategory());
		diffProcessor.execute();
		
		DataReport destReport = context.getDestReport();
		context.setDestReport(null);
		
		return destReport;
	}
	
	// Builds a filestats report with one row per FileStats element at any depth, its path made
	// relative in the same way as bug rows. The bug report is then handed to GroupByFileProcessor
	// as a passthrough resource, and whatever destination the processor leaves in the context is
	// saved with AlwaysNewValue merging.
	void generateFileStats(Element root, List<String> srcDirs, File dbDir, DataReport bugReport) {
		ReportCategory category = getCategory();
    	DataReport destReport = category.createReport("filestats");
    	
		List<Element> nodes = (List) root.selectNodes(".//FileStats");
		String workspacePath = getContext().getWorkspaceDir();
		for (Element each: nodes) {
			String path = each.valueOf("./@path");
			path = ReportUtils.getRelativePath(srcDirs, path, workspacePath);
			
			DataRow row = destReport.addRow();
			row.setValue("fileName", path);
			// The size is stored as the raw attribute text, whereas class stats parse it to an int
			// defaulting to 0.
			row.setValue("codeSize", each.valueOf("./@size"));
		}
		
		GeneratorResource resource = new GeneratorResource();
		resource.setPassthroughObject(bugReport);
		
		getContext().setDestReport(destReport);
		getContext().setResources(new GeneratorResource[]{resource});
		
		GroupByFileProcessor processor = new GroupByFileProcessor(category);
		processor.execute();
		
		category.saveReport(dbDir, getContext().getDestReport(), (MergeFunction) new AlwaysNewValue());
	}
	
	// Follows the same pattern for ClassStats elements: rows hold package, simple class name, size
	// and bug count, and are grouped by GroupByClassProcessor with the bug report passed through.
	// The result is saved with the category's default merge, and the destination slot is cleared
	// afterwards.
	void generateClassStats(Element root, File dbDir, DataReport bugReport) {
		ReportCategory category = getCategory();
		DataReport destReport = category.createReport("classstats");
		
		List<Element> nodes = (List) root.selectNodes(".//ClassStats");
		for (Element each: nodes) {
			DataRow row = destReport.addRow();
			
			String className = each.valueOf("./@class");
			String packageName = ReportUtils.getPackageNameFromClassName(className);
			className = ReportUtils.getClassNameFromClassName(className);
			
			row.setValue("packageName", packageName);
			row.setValue("className", className);
			
			row.setValue("codeSize", XMLHelper.getInt(each, "./@size", 0));
			row.setValue("violations", XMLHelper.getInt(each, "./@bugs", 0));
		}
		
		GeneratorResource resource = new GeneratorResource();
		resource.setPassthroughObject(bugReport);
		
		getContext().setDestReport(destReport);
		getContext().setResources(new GeneratorResource[]{resource});
		
		GroupByClassProcessor processor = new GroupByClassProcessor(category);
		processor.execute();
		
		destReport = getContext().getDestReport();
		category.saveReport(dbDir, destReport);

		getContext().setDestReport(null);
		
	}
	
	// Builds the three description reports from the XML and saves each into dbDir in order
	// (category, pattern, then code), all with AlwaysNewValue merging.
	private void generateBugDescriptions(Element root, File dbDir) {
		DataReport categoryReport = generateBugCategory(root);
		DataReport patternReport = generateBugPatternReport(root);
		DataReport bugcodeReport = generateBugCodeReport(root);
        
        MergeFunction<DataRow> alwaysNew = (MergeFunction) new AlwaysNewValue();
		ReportCategory category = getCategory();
		category.saveReport(dbDir, categoryReport, alwaysNew);
		category.saveReport(dbDir, patternReport, alwaysNew);
		category.saveReport(dbDir, bugcodeReport, alwaysNew);
	}
	
	private DataReport generateBugCategory(Element root) {
		this.getLogger().info("generating bugcategory report ...");
		ReportCategory category = getCategory();
		DataReport categoryReport = category.createReport("bugcategory");
		
		List<Element> nodes = (List) root.selectNodes("/BugCollection/BugCategory");
		for (Element each: nodes) {
			DataRow row = categoryReport.addRow();
			row.setValue("categoryName", each.valueOf("./@category"));
			row.setValue("description", each.valueOf("./Description"));
			
			String str = each.valueOf("./Abbreviation");
			// Without an Abbreviation, the category name doubles as the abbreviation; for example,
			// category CORRECTNESS with no abbreviation gets CORRECTNESS.
			if (Strings.isNullOrEmpty(str)) {
				str = row.getValueAsString("categoryName");
			}
			row.setValue("categoryAbbrev", str);
			row.setValue("details", each.valueOf("./Details"));
		}
		
		return categoryReport;
	}

	private DataReport generateBugPatternReport(Element root) {
		this.getLogger().info("generating bugpattern report ...");
		ReportCategory category = getCategory();
		DataReport patternReport = category.createReport("bugpattern");
		// Pattern rows use the same column names as bug rows for patternType, abbrev and
		// categoryName, one row per top-level BugPattern.
		List<Element> nodes = (List) root.selectNodes("/BugCollection/BugPattern");
		for (Element each: nodes) {
			DataRow row = patternReport.addRow();
			row.setValue("patternType", each.valueOf("./@type"));
			row.setValue("abbrev", each.valueOf("./@abbrev"));
			
			row.setValue("categoryName", each.valueOf("./@category"));
			row.setValue("shortDescription", each.valueOf("./ShortDescription"));
			row.setValue("details", each.valueOf("./Details"));
		}
		
		return patternReport;
	}

	private DataReport generateBugCodeReport(Element root) {
		this.getLogger().info("generating bugcode report ...");
		ReportCategory category = getCategory();
		DataReport bugcodeReport = category.createReport("bugcode");

		List<Element> nodes = (List) root.selectNodes("/BugCollection/BugCode");
		for (Element each: nodes) {
			DataRow row = bugcodeReport.addRow();
			row.setValue("abbrev", each.valueOf("./@abbrev"));
			row.setValue("description", each.valueOf("./Description"));
		}
		
		return bugcodeReport;
	}
}
