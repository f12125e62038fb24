/*
 * Holds a header and a content panel for one report, with the content panel built by the renderer.
 * It keeps the currently selected report set, which starts from the RendererContext model and must
 * not be null. A ReportSetChanged event updates that selection both here and in the session. Build
 * and configuration come from the global Context, and exported data comes from the content panel
 * when it is an AbstractReportPanel.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer;

import com.google.common.base.Preconditions;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.web.event.AjaxEvent;
import com.welremex.quickbuild.plugin.report.engine.web.event.ReportSetChanged;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;

import org.apache.wicket.Component;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class DefaultReportPanel extends Panel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Delegate a concrete panel creation the renderer
	 */
	protected final AbstractRenderer renderer;
	
	private String reportset;
	
	public DefaultReportPanel(String id, AbstractRenderer renderer, IModel<RendererContext> model) {
		super(id, model);
		this.renderer = renderer;
		setOutputMarkupId(true);
		
		reportset = getContext().getReportSet();
		// Fails fast with a NullPointerException when the context carries no report set. Reading
		// the context here works because super has already set the model.
		Preconditions.checkNotNull(reportset, "Reportset must be set before initialize DefaultReportPanel.");
	}
	
	@Override
	public void onInitialize() {
		super.onInitialize();
		// Only the header and content components are created here. The header looks up the content
		// panel later, at render or download time, so the two need not be built in a particular
		// order.
		add(createHeader("header"));
		add(createContent("content"));
	}
	
	public RendererContext getContext() {
		return (RendererContext) getDefaultModelObject();
	}
	
	/**
	 * create a panel containing report title, report set selector, export and delete links
	 */
	protected Component createHeader(String id) {		
		// The header and the content share this same model, which is cast without a check.
		return new DefaultHeaderPanel(id, this, (IModel<RendererContext>) getDefaultModel());
	}
	
	/**
	 * create a panel displaying the actual data
	 */
	protected Panel createContent(String id) {
		return renderer.createReportPanel(id, (IModel<RendererContext>) getDefaultModel());
	}
	
	public AbstractRenderer getRenderer() {
		return renderer;
	}

	/**
	 * The header's drop-down binds to this getter/setter pair through the property name
	 * "reportset".
	 */
	public String getReportset() {
		return reportset;
	}
	
	public void setReportset(String reportset) {
		this.reportset = reportset;
	}

	@Override
	public void onEvent(IEvent<?> sink) {
		// Dispatches on the payload type; any other payload is ignored.
		if (sink.getPayload() instanceof ReportSetChanged) {
			onEvent((ReportSetChanged) sink.getPayload());
		} else if (sink.getPayload() instanceof AjaxEvent) {
			onEvent((AjaxEvent) sink.getPayload());
		}
	}
	
	public void onEvent(ReportSetChanged event) {	
		reportset = event.getReportset();
		// Also stored in the session data, so the choice outlasts this panel instance.
		SessionData.get().setReportSet(reportset);
	}
	
	/**
	 * Does nothing here; subclasses can override it.
	 */
	public void onEvent(AjaxEvent event) {	
		
	}
	
    public Build getBuild() {
        return Context.getBuild();
    }
    
	public Configuration getConfiguration() {
        return Context.getConfiguration();
	}
	
	public Panel getContentPanel() {
		// Depends on the "content" id used in onInitialize; before that runs, no child exists
		// under this id.
		return (Panel) get("content");
	}
	
	public DataReport getDefaultDataReport() {
		Panel panel = getContentPanel();
		// Returns null for content panels that are not AbstractReportPanel; the header then
		// exports an empty file.
		if (panel instanceof AbstractReportPanel) {
			return ((AbstractReportPanel) panel).getDefaultReport();
		} else {
			return null;
		}
	}
	
	public IModel<File> getExportFileModel() {
		return new LoadableDetachableModel<File>() {
			private static final long serialVersionUID = 1L;

			@Override
	        protected File load() {
				Panel panel = (Panel) get("content");
	        	// Always XML. When there is no report to write, the temporary file is returned
	        	// empty.
	        	File tmpFile = FileUtils.createTempFile("report-", ".xml");
				if (panel instanceof AbstractReportPanel) {
					AbstractReportPanel content = (AbstractReportPanel) panel;
					DataReport report = content.getDefaultReport();
					if (report != null) {
						report.saveToXML(tmpFile);
					}
				}
				return tmpFile;
	        }		        	
	    };
	}
}
