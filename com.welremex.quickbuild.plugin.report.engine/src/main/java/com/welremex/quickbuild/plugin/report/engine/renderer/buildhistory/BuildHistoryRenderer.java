/*
 * Defines the BUILD_HISTORY table renderer, whose report panel is a BuildHistoryPanel. Column meta
 * data is parsed once from buildinfometa.xml, found next to this class, and cached in a static
 * field that every instance shares. The constructor calls getMeta, so a missing resource fails as
 * soon as a renderer is created. fromXML applies the defaults from buildhistoryrenderer.xml
 * through init and only then reads the given element.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.buildhistory;

import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.io.InputStream;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Document;
import org.dom4j.Element;

public class BuildHistoryRenderer extends TableRenderer {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static cache, so the XML is parsed once for every instance; it stays null until the first
	 * getMeta call succeeds.
	 */
	private static ReportMetaData buildMeta;
	
	public BuildHistoryRenderer() {
		getMeta();
	}
	
	public Panel createReportPanel(String panelId, IModel context) {
		return new BuildHistoryPanel(panelId, this, context);
	}
	
	public String getType() {
		return "BUILD_HISTORY";
	}

	public boolean isApplicable() {
		return true;
	}

	public ReportMetaData getMeta() {
		// The cache is assigned only after parsing succeeds, so a failed load leaves it null and
		// the next call tries again.
		if (buildMeta == null) {
			ReportMetaData meta = new ReportMetaData();
			InputStream is;
			is = getClass().getResourceAsStream("buildinfometa.xml");
			if (is == null) {
				throw new ReportException("Unable read the resouce file 'buildinfometa.xml'");
			}
			Document doc = XMLHelper.readXML(is);
			meta.fromXML(doc.getRootElement());
			buildMeta = meta;
		}
		return buildMeta;
	}
	
	public void fromXML(Element element) throws ReportException {
		// Defaults must be loaded before the element is read, because both calls write into the
		// same renderer settings.
		init();
		super.fromXML(element);
	}
	
	public void init() {
		InputStream in = getClass().getResourceAsStream("buildhistoryrenderer.xml");
		Document doc = XMLHelper.readXML(in);
		super.fromXML(doc.getRootElement());
	}
}
