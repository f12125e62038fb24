/*
 * Holds the category's generators in a list that is rebuilt from, and written back to, a
 * "generators" XML element with one child per generator. fromXML turns each child element into a
 * typed generator through TypedObjects and lets it read its own settings, while toXML appends each
 * generator's own XML in list order. Lookups pick generators either by stage or by
 * case-insensitive id.
 */
package com.welremex.quickbuild.plugin.report.engine.metadata;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.exception.MalFormedXMLException;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.DefaultGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.GenerateAction;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorStage;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class GeneratorRepository extends AbstractCategoryItem {

	private static final long serialVersionUID = 1L;
	
	private List<AbstractGenerator> generators = new LinkedList<AbstractGenerator>();
	
	public GeneratorRepository(ReportCategory category) {
		super(category);
	}

	/**
	 * get generators with specified stage
	 */
	public AbstractGenerator[] getGenerators(GeneratorStage stage) {
		// The stage is compared with ==, and matches come back as a new array in list order, empty
		// when none match.
		List<GenerateAction> result = new ArrayList<GenerateAction>();
		for(AbstractGenerator generator: generators) {
			if (generator.getStage() == stage) {
				result.add(generator);
			}
		}
		
		return result.toArray(new AbstractGenerator[result.size()]);
	}

	public AbstractGenerator getGenerator(String id) {
		// Null or empty ids never match; otherwise the first generator whose id equals the
		// argument ignoring case is returned.
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		for (AbstractGenerator generator : generators) {
			if (generator.getId().equalsIgnoreCase(id)) {
				return generator;
			}
		}
		return null;
	}

	public void addGenerator(AbstractGenerator generator) {
		generators.add(generator);
	}
	
	@Override
	public String getType() {
		return "DEFAULT";
	}

	/**
	 * rebuild a collection of generator from xml elements contained in the node
	 */
	@Override
	public void fromXML(Element node) throws ReportException {
		// parse child nodes
		List<Element> ls = node.elements();
		
		// Clearing first makes fromXML replace the list rather than add to it; every child
		// element, whatever its name, becomes a generator.
		generators.clear();
		for (Element element: ls) {
			generators.add(createGenerator(element));
		}
	}

	protected AbstractGenerator createGenerator(Element element) {
		if (element == null) {
			return null;
		}

		// A DefaultGenerator for this category is passed along with the category; a null result
		// raises MalFormedXMLException.
		AbstractGenerator generator = TypedObjects.createTypedObject(element, AbstractGenerator.class, new DefaultGenerator(category), 
				category);

		if (generator == null) {
			throw new MalFormedXMLException("Unable to create generator.");
		}
		
		// The generator reads its settings from the same element that selected its type.
		generator.fromXML(element);
		
		return generator;
	}
	
	@Override
	public Element toXML() throws ReportException {
		Element node = super.toXML();

		for (GenerateAction generator : generators) {
			node.add(generator.toXML());
		}

		return node;
	}

	public List<AbstractGenerator> getGenerators() {
		return generators;
	}

	public void setGenerators(List<AbstractGenerator> generators) {
		this.generators = generators;
	}

    public void setGenerators(AbstractGenerator[] generators) {
        // The array is copied into a new ArrayList, so later changes to the array do not reach the
        // repository.
        this.generators = Lists.newArrayList(generators);
    }
	
	@Override
	public String getElementName() {
		return "generators";
	}

}
