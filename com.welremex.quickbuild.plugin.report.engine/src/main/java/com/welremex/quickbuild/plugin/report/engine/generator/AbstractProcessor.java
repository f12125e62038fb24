/*
 * Processor base that resolves the inputs for one step, passes each one to the subclass's
 * processResource, and records XML parse failures as rows of an unprocessed-files report. Inputs
 * come from the first non-empty source in this order: configured data-source elements, resources
 * left in the shared GeneratorContext, then files matching the context's patterns in its source
 * dir. afterExecute replaces the context's resources with the destination report, so the next
 * processor in a generator reads the previous one's output. Rules and the reader type are loaded
 * from XML, and rules are looked up by column name.
 */
package com.welremex.quickbuild.plugin.report.engine.generator;

import com.google.common.base.Throwables;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportGroup;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datareport.UnProcessedReport;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.exception.MalFormedXMLException;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportGenerateException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceReader;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.xml.sax.SAXException;

public abstract class AbstractProcessor extends GenerateAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Order matters: getRule returns the first rule that claims a column name.
	 */
	private List<AbstractRule> rules = new LinkedList<AbstractRule>();

	/**
	 * Type name of a custom reader; null or empty means createDefaultReader is used.
	 */
	private String readerType;

	/**
	 * Data sources from the processor's XML; when non-empty they take priority over every other
	 * input source.
	 */
	private List<ReportDataSource> resources = new ArrayList<ReportDataSource>();

	public AbstractProcessor(ReportCategory category) {
		super(category);
	}

	protected abstract AbstractRule createDefaultRule();
	protected abstract ResourceReader<?> createDefaultReader();
	protected abstract void processResource(GeneratorResource resource);

	/**
	 * Files that exist but are empty are skipped with a warning. Every other resource goes to
	 * processResource; a file that does not parse is recorded as unprocessed, any other failure
	 * ends the loop.
	 */
	protected void doExecute() {
		// beforeExecute has already called getGeneratorResources, and each call builds the array
		// anew, so the context or source dir is read twice per execution.
		GeneratorResource[] resources = getGeneratorResources();
		for (GeneratorResource resource : resources) {
			File file = resource.getFile();
			if (getLogger().isDebugEnabled()) {
				if (file != null)
					getLogger().info("Start processing file: " + file);
				
				ReportDataSource reportResource = resource.getReportResource();
				if (reportResource != null)
					getLogger().info("Start processing report: " + reportResource.getFrom());
			}
			
			if (resource.isFileEmpty()) {
				getLogger().warn("Skip processing resource [" + resource
						+ "], the file is empty.");
			} else {
				try {
					processResource(resource);
				} catch (Exception e) {
					Throwable de = ExceptionUtils.extractException(e, DocumentException.class);
					Throwable sax = ExceptionUtils.extractException(e, SAXException.class);
					Throwable stax = ExceptionUtils.extractException(e, XMLStreamException.class);
					// Failures that carry a dom4j, SAX or StAX parse error of a file are recorded as
					// malformed reports and the next resource is processed; any other failure stops
					// this processor.
					if ((de != null || sax != null || stax != null) && file != null) {
						getLogger().warn("Processing resource " + resource + " failed.", e);
						processMalFormedReport(file, e);
					} else {
						// Guava rethrows runtime exceptions and errors unchanged and wraps checked
						// exceptions in a RuntimeException.
						throw Throwables.propagate(e);
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void processMalFormedReport(File file, Throwable e) {
		// In the statistics stage a malformed input is dropped: nothing is recorded, no exception
		// is raised, and generation continues.
		if (getContext().getGenerateStage() == GeneratorStage.STATISTICS)
			return;
		// A category without an unprocessed report has nowhere to record the failure, so the
		// original error is rethrown as unchecked.
		if (!category.hasUnProcessedReport())
			throw ExceptionUtils.wrapAsUnchecked(e);

		UnProcessedReport r = getContext().getUnProcessedReport();
		String reportset = getContext().getReportSet();
		String fileName = file.getName();
		// A null or empty report set is recorded as DEFAULT, the same name the build listener uses
		// by default.
		if (StringUtils.isEmpty(reportset)) {
			reportset = "DEFAULT";
		} 
		// A file is recorded at most once per report set. If a row with the same REPORT_SET and
		// FILE_NAME already exists, its earlier content and reason are kept; for example, a second
		// failure of results.xml in set DEFAULT adds nothing.
		DataRow row = r.findRow(new Pair("REPORT_SET", reportset),
				new Pair("FILE_NAME", fileName));
		
		if (row == null) {
			row = r.addRow();
			row.setValue("REPORT_SET", reportset);
			row.setValue("FILE_NAME", file.getName());

			// The whole file is read into the row, so the unprocessed report holds the raw content
			// next to the commons-lang error message.
			String content = FileUtils.readFileAsString(file);
			row.setValue("CONTENT", content);

			row.setValue("REASON",
					org.apache.commons.lang.exception.ExceptionUtils
							.getMessage(e));
		}

	}

	protected void executeRule(AbstractRule rule) {
		// Any rule failure is wrapped with the rule and processor names; at debug level the full
		// context dump is logged first, showing the values the rule saw.
		try {
			rule.execute();
		} catch (Exception e) {
			Logger logger = getLogger();
			if (logger.isDebugEnabled())
				logger.debug(getContext().dump());
			throw new ReportGenerateException("Executing rule [" + rule + "@" + this + "] failed.", e);
		}
	}

	protected GeneratorResource[] getGeneratorResources() {
		GeneratorContext context = getContext();
		// Each configured data source is paired with the directory that getReportResourceFile
		// returns for its report. For example, two data-source elements give an array of two
		// resources, and neither the context's resources nor the files are consulted.
		if (resources.size() > 0) {
			GeneratorResource[] inputResources = new GeneratorResource[resources.size()];
			for (int i = 0; i < inputResources.length; i++) {
				inputResources[i] = new GeneratorResource(resources.get(i), getReportResourceFile(resources.get(i).getFrom()));
			}
			return inputResources;
		} 
		GeneratorResource[] inputResources = context.getResources();
		// Otherwise, resources that a previous processor left in the context (see afterExecute)
		// are used.
		if (inputResources != null && inputResources.length > 0)
			return inputResources;

		File sourceDir = context.getSourceDir();
		String filePatterns = context.getFilePatterns();
		File[] files = FileUtils.listFiles(sourceDir, filePatterns).toArray(new File[0]);
		// NoResourceFoundException is thrown only when all three sources are empty;
		// DefaultGenerator.generate catches it and logs a warning instead.
		if (files.length == 0)
			throw new NoResourceFoundException("No input resource for processor " + this);

		inputResources = new GeneratorResource[files.length];
		for (int i = 0; i < files.length; i++) {
			inputResources[i] = new GeneratorResource(null, files[i]);
		}

		return inputResources;
	}

	/**
	 * The result is a directory from the context. In the build stage it is the working dir, and
	 * statistics or history reports are refused. In the statistics stage it is the working dir for
	 * statistics and history reports and the source dir for all others. Any other stage gives
	 * null.
	 */
	protected File getReportResourceFile(String reportName) {
		GeneratorContext context = getContext();
		ReportCategory category = getCategory();
		ReportMetaData meta = category.getMeta(reportName);
		
		if (meta == null)
			throw new ReportException("Meta data for report '" + reportName + "' is undefined.");
		
		ReportGroup group = meta.getGroup();
		GeneratorStage stage = context.getGenerateStage();
		if (stage == GeneratorStage.BUILD) {
			if (group == ReportGroup.STATISTICS || group == ReportGroup.HISTORY) {
				throw new ReportGenerateException("For generate build report, do not retrieve data from statistics.");
			}
			return context.getWorkingDir();
		} else if (stage == GeneratorStage.STATISTICS) {
			if (group == ReportGroup.STATISTICS || group == ReportGroup.HISTORY) {
				return context.getWorkingDir();
			}
			return context.getSourceDir();
		}

		return null;
	}

	public void afterExecute() {
		GeneratorContext context = getContext();
		DataReport destReport = context.getDestReport();
		// The destination report becomes the only input resource, so a following processor with no
		// data sources reads it instead of files.
		context.setResources(new GeneratorResource[] { new GeneratorResource(
				destReport) });
	}

	public void beforeExecute() {
		Object[] resources = getGeneratorResources();
		// The base getGeneratorResources either returns a non-empty array or throws, so this check
		// fires only for an override that returns null or an empty array.
		if (resources == null || resources.length == 0)
			throw new ReportException(this + " has no input resource for processing.");
	}

	public String getElementName() {
		return "processor";
	}

	protected ResourceReader<?> createReader() {
		// A null or empty readerType falls back to the subclass default; otherwise the reader is
		// created from its type name.
		if (StringUtils.isEmpty(readerType))
			return createDefaultReader();
		return TypedObjects.createTypedObject(readerType, ResourceReader.class);
	}

	protected DataColumn[] getNonCalcColumns(ReportMetaData meta) {
		// Collects, in metadata order, the columns that no rule claims through hasColumn.
		List<DataColumn> columns = new ArrayList<DataColumn>();
		for (DataColumn column : meta.getColumns()) {
			if (getRule(column) == null) {
				columns.add(column);
			}
		}
		return columns.toArray(new DataColumn[0]);
	}

	protected AbstractRule getRule(DataColumn column) {
		String columnName = column.getColumnName();
		// The first match wins, so when two rules name the same column the one earlier in XML
		// order is used.
		for (AbstractRule rule : getRules()) {
			if (rule.hasColumn(columnName))
				return rule;
		}
		return null;
	}

	public void fromXML(Element node) throws ReportException {
		super.fromXML(node);
		
		// getId() is read after super.fromXML, and a processor element without an id is rejected.
		if (StringUtils.isEmpty(getId()))
			throw new MalFormedXMLException("Attribute 'id' is required for defining processor.");
		
		readerType = XMLHelper.getString(node, "reader");
		@SuppressWarnings("unchecked")
		List<Element> resourceElements = (List<Element>) (List<?>) node.selectNodes("data-source");
		// Data sources, and rules below, are cleared before loading so the XML fully replaces
		// anything set earlier.
		resources.clear();
		for (Element element : resourceElements) {
			ReportDataSource resource = new ReportDataSource(getCategory());
			resource.fromXML(element);
			resources.add(resource);
		}
		
		@SuppressWarnings("unchecked")
		List<Element> elements = (List<Element>) (List<?>) node.selectNodes("./rule");
		rules.clear();
		for (Element ruleElement : elements) {
			AbstractRule rule = TypedObjects.createTypedObject(ruleElement, AbstractRule.class, createDefaultRule(), category);
			rule.fromXML(ruleElement);
			rules.add(rule);
		}
	}

	public Element toXML() throws ReportException {
		Element element = super.toXML();
		element.addAttribute("reader", readerType);
		for (ReportDataSource resource : resources)
			element.add(resource.toXML());
		for (AbstractRule rule : rules)
			element.add(rule.toXML());
		return element;
	}

	public void addRule(AbstractRule rule) {
		rules.add(rule);
	}

	public List<AbstractRule> getRules() {
		return rules;
	}

	public void setRules(List<AbstractRule> rules) {
		this.rules = rules;
	}

	public String getReaderType() {
		return readerType;
	}

	public void setReaderType(String readerType) {
		this.readerType = readerType;
	}

	public List<ReportDataSource> getResources() {
		return resources;
	}

	public void setResources(List<ReportDataSource> resources) {
		this.resources = resources;
	}
	
	@Override
	public String toString() {
		return getId() + " (" + getType() + ")";
	}
	
}
