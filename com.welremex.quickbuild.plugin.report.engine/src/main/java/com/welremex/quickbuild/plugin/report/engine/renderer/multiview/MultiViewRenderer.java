/*
 * Shows one child renderer several times, once per view option, each view reading its own data
 * source. fromXML requires a "renderer" child and gives that child this renderer's data source
 * when it has none. It then builds view options from every value of an ENUM column named by
 * "filterBy", from explicit "view-option" elements, or from both, with the filterBy ones added
 * first. createReportPanel passes this renderer to MultiViewReportPanel, which makes one tab per
 * option. The child renderer must be set before isApplicable is called.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.multiview;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;
import com.welremex.quickbuild.plugin.report.engine.exception.MalFormedXMLException;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

public class MultiViewRenderer extends AbstractRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * List order is tab order; fromXML appends to this list and never clears it.
	 */
	private List<MultiViewOption> viewOptions = new ArrayList<>();
	
	/**
	 * A single child renderer serves every view; each tab renders it with that view's data source
	 * as loading options.
	 */
	private AbstractRenderer childRenderer;
	
	@Override
	protected Panel createReportPanel(String id, IModel model) {
		return new MultiViewReportPanel(id, this, model);
	}

	public String getType() {
		return "MULTIVIEW";
	}

	@Override
	public boolean isApplicable() {
		// Depends on childRenderer being set by fromXML or setChildRenderer beforehand.
		return childRenderer.isApplicable();
	}

	@Override
	public void deepCopy(AbstractRenderer target) {
		super.deepCopy(target);
		// State flows from target into this instance, not the other way.
		MultiViewRenderer rs = (MultiViewRenderer) target;
		// Target's options are appended to this list as the same objects, and the child renderer
		// object is shared rather than copied.
		viewOptions.addAll(rs.viewOptions);
		childRenderer = rs.childRenderer;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void fromXML(Element element) throws ReportException {
		super.fromXML(element);
		
		Element rendererElement = (Element) element.selectSingleNode("./renderer");
		
		if (rendererElement == null) 
			throw new MalFormedXMLException("Child renderer for 'MULTIVIEW' type renderer should be defined.");

		childRenderer = createChildRenderer(rendererElement);
		
		// Falls back to this renderer's data source, the same one the filterBy views copy and
		// filter.
		if (childRenderer.getDataSource() == null)
			childRenderer.setDataSource(getDataSource());

		String columnName = XMLHelper.getString(element, "filterBy");
		Element viewOptionsElement = (Element) element.selectSingleNode("./view-options");
		
		// At least one source of views is needed; giving both is allowed and yields the filterBy
		// views followed by the XML ones.
		if (StringUtils.isEmpty(columnName) && viewOptionsElement == null) {
			throw new MalFormedXMLException("Either 'filterBy' or 'view-options' for 'MULTIVIEW' type renderer is required.");
		}
		
		if (!StringUtils.isEmpty(columnName)) {
			DataColumn column = getMeta().getColumn(columnName);
			if (!(column.getDataType() instanceof EnumType))
				throw new MalFormedXMLException("'filterBy' column can only be applied to 'ENUM' type column."); 
			
			String[] values = ((EnumType) column.getDataType()).getValues();
			// An ENUM with no values would produce no tabs, so it is rejected here.
			if (values == null || values.length == 0) {
				throw new MalFormedXMLException("Column '" + columnName + "' hasn't defined any default values, "
						+ "please define them in meta first.");
			}

			for (int i=0; i<values.length; i++) { 
				MultiViewOption viewOption = new MultiViewOption();
				// Each view gets its own data source built from this renderer's, so setting a
				// filter on it leaves the others alone. For column status and value FAILED_TESTS
				// the filter is status == "FAILED_TESTS" and the tab title is "Failed Tests".
				ReportDataSource dataSource = new ReportDataSource(this.getDataSource());
				dataSource.setFilterExpression(columnName + " == " + "\"" + values[i] + "\"");
				viewOption.setDataSource(dataSource);
				viewOption.setTitle(WordUtils.capitalizeFully(values[i].replaceAll("_", " ")));
				viewOptions.add(viewOption);
			}
		}
		
		if (viewOptionsElement != null) {
	
			List<Element> viewOptionElements = (List<Element>) viewOptionsElement.selectNodes("./view-option");
			// A "view-options" element with no "view-option" children is an error, not an empty
			// view list.
			if (viewOptionElements.size() == 0)
				throw new MalFormedXMLException("At least one 'view-option' for 'MULTIVIEW' type renderer should be defined.");
			
			for (Element viewOptionElement: viewOptionElements) {
				MultiViewOption viewOption = new MultiViewOption();
				// An option whose element has no "data-source" child keeps a null data source.
				viewOption.fromXML(viewOptionElement);
				viewOptions.add(viewOption);
			}
		}		
	}

	public List<MultiViewOption> getViewOptions() {
		return viewOptions;
	}

	public void setViewOptions(List<MultiViewOption> viewOptions) {
		this.viewOptions = viewOptions;
	}

	public AbstractRenderer getChildRenderer() {
		return childRenderer;
	}

	public void setChildRenderer(AbstractRenderer childRenderer) {
		this.childRenderer = childRenderer;
	}
}
