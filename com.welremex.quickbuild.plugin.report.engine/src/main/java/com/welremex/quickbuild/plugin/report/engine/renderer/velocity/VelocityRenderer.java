/*
 * Holds a Velocity template as text, which VelocityReportPanel evaluates against the report rows.
 * The one-argument constructor leaves the template null until setTemplate is called. The stream
 * constructor reads the whole stream into the template at construction.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.velocity;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import java.io.InputStream;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class VelocityRenderer extends AbstractRenderer{
	private static final long serialVersionUID = 1L;

	public VelocityRenderer(ReportCategory category) {
		super(category);
	}

	/**
	 * Null after the one-argument constructor; VelocityReportPanel reads it when the panel is
	 * built.
	 */
	@Alias
	private String template;
	
    public VelocityRenderer(ReportCategory category, InputStream in){
    	super(category);
    	// The stream is read completely here, so later changes to its source do not reach this
    	// renderer.
    	this.template = ReportHelper.streamToString(in);
    }
    
	@Override
	public String getType() {
		return "VELOCITY";
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new VelocityReportPanel(id, this, model);
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}
}
