/*
 * Holds a report category's renderers, keyed by id, and moves them to and from XML. fromXML builds
 * each "renderer" child through TypedObjects, lets the new renderer read its own element, then
 * registers it with addRenderer. toXML writes the children back after the base element. Lookup by
 * id throws when the id is unknown, and both listing methods return arrays sorted by getOrder.
 */
package com.welremex.quickbuild.plugin.report.engine.metadata;

import com.google.common.base.Preconditions;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.comparators.ComparableComparator;
import org.dom4j.Element;

public class RendererRepository extends AbstractCategoryItem {
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by getId, so adding a renderer whose id is already present replaces the earlier one;
	 * setRenderers swaps in the caller's map as is.
	 */
	private Map<String, AbstractRenderer> renderers = CaseInsensitiveMap.create();

	public RendererRepository(ReportCategory category) {
		super(category);
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}

	@Override
	public void fromXML(Element node) {
		List<Element> nodes = node.elements("renderer");
		for (Element each : nodes) { 
			AbstractRenderer renderer = TypedObjects.createTypedObject(each, 
					AbstractRenderer.class, null, category);
			renderer.fromXML(each);
			addRenderer(renderer);
		}
	}

	@Override
	public Element toXML() throws ReportException {
		Element element = super.toXML();
		// Children are appended in getOrder sequence, so the XML order follows each renderer's
		// order rather than map iteration.
		for (AbstractRenderer renderer: getRenderers())
			element.add(renderer.toXML());
		return element;
	}

	public AbstractRenderer[] getRenderers() {
		List<AbstractRenderer> list = new ArrayList<AbstractRenderer>(renderers.values());
		Collections.sort(list, new Comparator<AbstractRenderer>() {
			public int compare(AbstractRenderer o1, AbstractRenderer o2) {
				// Orders are compared as Comparable values, not by subtraction.
				return ComparableComparator.getInstance().compare(o1.getOrder(), o2.getOrder());
			}
		});

		return list.toArray(new AbstractRenderer[list.size()]);
	}
	
	public AbstractRenderer[] getRenderers(RendererMode mode) {
		List<AbstractRenderer> renderers = new ArrayList<AbstractRenderer>();
		for (AbstractRenderer renderer: this.renderers.values()) {
			if (renderer.getMode() == mode)
				renderers.add(renderer);
		}
		Collections.sort(renderers, new Comparator<AbstractRenderer>() {
			public int compare(AbstractRenderer o1, AbstractRenderer o2) {
				// Ascending by order: orders 3 and 1 give 3 - 1 = 2, so the renderer with order 1
				// comes first.
				return o1.getOrder() - o2.getOrder();
			}
		});
		return renderers.toArray(new AbstractRenderer[renderers.size()]);
	}
	
	public AbstractRenderer getRenderer(String id) {
		AbstractRenderer renderer = renderers.get(id);
		// An unknown id fails here, so callers never receive null.
		if (renderer == null)
			throw new ReportException("Renderer '" + id + "' is not defined.");
		return renderer;
	}

	public void addRenderer(AbstractRenderer renderer) {
		// A null id throws a NullPointerException carrying this message before anything is stored.
		Preconditions.checkNotNull(renderer.getId(), "Renderer id must be defined.");
		renderers.put(renderer.getId(), renderer);
	}

	public void remvoeRenderer(String id) {
		renderers.remove(id);
	}

	public void setRenderers(Map<String, AbstractRenderer> renderers) {
		this.renderers = renderers;
	}

	@Override
	public String getElementName() {
		return "renderers";
	}

}
