/*
 * Generator base holding an ordered list of processors and a stage, which is BUILD unless set.
 * generate runs the GenerateAction lifecycle, and its doExecute step executes each processor in
 * list order. fromXML rebuilds the list from child processor elements, and toXML writes the stage
 * attribute and then each processor back out.
 */
package com.welremex.quickbuild.plugin.report.engine.generator;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ReportGenerator;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;
import org.slf4j.Logger;

public abstract class AbstractGenerator extends GenerateAction implements ReportGenerator {

	private static final long serialVersionUID = 1L;

	@Alias(name = "stage")
	private GeneratorStage stage = GeneratorStage.BUILD;

	private List<AbstractProcessor> processors = new LinkedList<AbstractProcessor>();

	public AbstractGenerator(ReportCategory category) {
		super(category);
	}

	protected void doExecute() {
		Logger logger = getLogger();
		// Processors run in insertion order, which for XML is document order; an exception from
		// one stops all later ones.
		for (AbstractProcessor processor : processors) {
			if (logger.isDebugEnabled())
				logger.debug("Executing processor [" + processor + "] ...");
			processor.execute();
		}
	}

	public String getElementName() {
		return "generator";
	}

	public void generate() {
		execute();
	}

	/**
	 * Passed to createTypedObject for every processor element; this base supplies null.
	 */
	public AbstractProcessor createDefaultProcessor() {
		return null;
	}

	public void addProcessor(AbstractProcessor processor) {
		processors.add(processor);
	}

	public void fromXML(Element element) throws ReportException {
		super.fromXML(element);
		
		@SuppressWarnings("unchecked")
		List<Element> elements = (List<Element>) (List<?>) element.selectNodes("./processor");
		// Cleared first so that reading XML into an existing instance replaces processors added
		// earlier instead of appending to them.
		processors.clear();
		for (Element node : elements) {
			AbstractProcessor processor = TypedObjects.createTypedObject(node, AbstractProcessor.class, createDefaultProcessor(), category);
			// Elements for which createTypedObject returns null are skipped without any message.
			if (processor != null) {
				processor.fromXML(node);
				processors.add(processor);
			}
		}
	}

	public Element toXML() throws ReportException {
		Element element = super.toXML();
		element.addAttribute("stage", stage.name());
		for (AbstractProcessor processor : processors)
			element.add(processor.toXML());
		return element;
	}

	public GeneratorStage getStage() {
		return stage;
	}

	public void setStage(GeneratorStage stage) {
		this.stage = stage;
	}

	public List<AbstractProcessor> getProcessors() {
		return processors;
	}

	public void setProcessors(List<AbstractProcessor> processors) {
		this.processors = processors;
	}
}
