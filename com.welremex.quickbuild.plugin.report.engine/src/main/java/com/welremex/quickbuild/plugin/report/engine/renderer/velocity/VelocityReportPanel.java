/*
 * Shows the default report by running the renderer's Velocity template inside a VelocityPanel. The
 * template gets a map holding the rows, a ReportUtils instance and the shared Velocity tools. The
 * template text is read once, when the panel is constructed, while the map is rebuilt on every
 * render.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.velocity;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.util.VelocityUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.velocity.markup.html.VelocityPanel;

public class VelocityReportPanel extends AbstractReportPanel{

	private static final long serialVersionUID = 1L;

	public VelocityReportPanel(String id, AbstractRenderer renderer,
			IModel<RendererContext> model) {
		super(id, renderer, model);
		// The template is read from the renderer here, so a later setTemplate call does not reach
		// a panel that already exists.
		add(createVelocityPanel());
	}

	/**
	 * Subclasses can override this to feed the template other rows; the model calls it on every
	 * render.
	 */
	protected List<DataRow> getCurrentRows(){
		return getDefaultReport().getRows();
	}
	
	protected IModel<Map<String, Object>> createVelocityModel() {
		return new AbstractReadOnlyModel<Map<String, Object>>(){

			private static final long serialVersionUID = 1L;

			@Override
			public Map<String, Object> getObject() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("rows", getCurrentRows());
                params.put("utils", ReportUtils.getInstance());
                // The tools are put last, so a tool keyed "rows" or "utils" would replace the
                // entries above.
                params.putAll(VelocityUtils.TOOLS);
                
                return params;
			}
			
		};
	}
	
	private Panel createVelocityPanel() {
		IModel<Map<String, Object>> velocityModel = createVelocityModel();

		// The markup must hold a component with id "velocityPanel" for this panel to attach.
		return VelocityPanel.forTemplateResource("velocityPanel", velocityModel,
            ReportUtils.getStringResourceStream(getRenderer().getTemplate()));
	}

	@Override
	public VelocityRenderer getRenderer() {
		// The renderer given to the constructor must be a VelocityRenderer, or this cast throws
		// ClassCastException during construction.
		return (VelocityRenderer)super.getRenderer();
	}
}
