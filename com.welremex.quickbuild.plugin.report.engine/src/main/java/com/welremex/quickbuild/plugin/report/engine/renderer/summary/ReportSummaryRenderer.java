/*
 * Renderer for the build summary of a report category. Its mode is fixed to BUILD_SUMMARY, and
 * render goes straight to a ReportSummaryPanel. fromXML reads a template plus an optional nested
 * "renderer" element. The panel uses the nested renderer when one is set and falls back to
 * evaluating the template otherwise.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.summary;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

public class ReportSummaryRenderer extends AbstractRenderer {

	private static final long serialVersionUID = 1L;

	@Alias
	private String template;

	/**
	 * Left null unless the XML has a "renderer" child or the setter is called; null makes the
	 * panel use the template.
	 */
	private AbstractRenderer summaryRenderer;
	
	public ReportSummaryRenderer(ReportCategory category) {
		super(category);

		setMode(RendererMode.BUILD_SUMMARY);
	}

	@Override
	public String getType() {
		return "BUILD_SUMMARY";
	}

	@Override
	public Panel render(String id, IModel<RendererContext> model) {
		return createReportPanel(id, model);
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new ReportSummaryPanel(id, this, model);
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		
		Element rendererNode = node.element("renderer");
		if(rendererNode!=null){
			// The nested renderer is created with no default object and this renderer's category,
			// then reads its own settings from the same element.
			summaryRenderer = TypedObjects.createTypedObject(rendererNode, AbstractRenderer.class, null, getCategory());
			summaryRenderer.fromXML(rendererNode);
		}

	}

	public AbstractRenderer getSummaryRenderer() {
		return summaryRenderer;
	}

	public void setSummaryRenderer(AbstractRenderer summaryRenderer) {
		this.summaryRenderer = summaryRenderer;
	}

}
