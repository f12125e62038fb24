/*
 * Base for renderers built from a list of StatsDataItem entries, set to render content only from
 * construction on. fromXML reads the "merged" flag, clears the current items when it is false,
 * then appends one item per "item" element. With merged true (the default), items already present,
 * such as those gained through deepCopy, are kept and the XML ones follow them.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.reportstats;

import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public abstract class AbstractStatsRenderer extends AbstractRenderer {

	private static final long serialVersionUID = 1L;
	
	private boolean merged = true;
	
	private List<StatsDataItem> items = new ArrayList<>();
	
	public AbstractStatsRenderer() {
		setRenderContentOnly(true);
	}
	
	@Override
	public void deepCopy(AbstractRenderer target) {
		super.deepCopy(target);
		AbstractStatsRenderer ss = (AbstractStatsRenderer) target;
		merged = ss.merged;
		// The target's items are appended as the same objects.
		items.addAll(ss.items);
		
		for (StatsDataItem item : items) {
			// Because the objects are shared, this also re-points the target's items at this
			// renderer.
			item.setRenderer(this);
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void fromXML(Element element) throws ReportException {
		super.fromXML(element);
		
		// A missing attribute keeps the current value, true by default.
		merged = XMLHelper.getBoolean(element, "merged", merged);

		List<Element> itemElements = element.selectNodes("./item");
		
		// The clear happens after the flag is read, so the XML decides whether earlier items
		// survive.
		if (!merged) {
			items.clear();
		}
			
		for (Element itemElement : itemElements) {
			StatsDataItem item = new StatsDataItem(this);
			item.fromXML(itemElement);
			items.add(item);
		}
	}

	public boolean isMerged() {
		return merged;
	}

	public void setMerged(boolean merged) {
		this.merged = merged;
	}

	public List<StatsDataItem> getItems() {
		return items;
	}

	public void setItems(List<StatsDataItem> items) {
		this.items = items;

	}
}
