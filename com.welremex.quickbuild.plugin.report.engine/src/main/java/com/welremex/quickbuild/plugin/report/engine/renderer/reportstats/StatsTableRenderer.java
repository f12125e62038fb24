/*
 * Holds the StatsRow list behind a statistics table, saves it to and loads it from XML, and
 * creates the StatsTablePanel that displays it. Rows are written as "row" child elements after the
 * superclass's XML and read back in the same form. deepCopy reuses this XML form to copy each row.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.reportstats;

import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

public class StatsTableRenderer extends AbstractStatsRenderer {

	private static final long serialVersionUID = 1L;
	
	private List<StatsRow> rows = new ArrayList<StatsRow>();

	public String getType() {
		return "STATS_TABLE";
	}

	@Override
	public void deepCopy(AbstractRenderer other) {
		super.deepCopy(other);
		StatsTableRenderer that = (StatsTableRenderer) other;
		// Each row is copied by writing it to XML and parsing it into a new row owned by this
		// renderer. New rows are appended to any already present. A parse failure is rethrown
		// unchecked because deepCopy declares no checked exception.
		for (StatsRow thatRow: that.rows) {
			StatsRow row = new StatsRow(this);
			try {
				row.fromXML(thatRow.toXML());
			} catch (ReportException e) {
				throw new RuntimeException(e);
			}
			this.rows.add(row);
		}
		// Makes sure every row, including any present before the copy, points to this renderer.
		for (StatsRow row: this.rows)
			row.setRenderer(this);
	}

	@Override
	public String[] getCopyIgnores() {
		// The rows field is left out here because deepCopy rebuilds it itself.
		return new String[] {"rows"};
	}

	@Override
	public Panel createDefaultPanel(String panelId, IModel context) {
		return createReportPanel(panelId, context);
	}

	@Override
	protected Panel createReportPanel(String panelId, IModel context) {
		return new StatsTablePanel(panelId, this, context);
	}

	@Override
	public boolean isApplicable() {
		if (!super.isApplicable())
			return false;
		// The table only applies when the superclass agrees and there is at least one row.
		if (rows.size() > 0)
			return true;
		else
			return false;
	}

	@SuppressWarnings("unchecked")
	public void fromXML(Element element) throws ReportException {
		super.fromXML(element);
		// Parsed rows are appended, so calling fromXML twice on one renderer doubles the list.
		List<Element> elements = element.selectNodes("./row");
		for (Element node: elements) {
			StatsRow row = new StatsRow(this);
			row.fromXML(node);
			rows.add(row);
		}
	}

	public Element toXML() throws ReportException {
		Element element = super.toXML();
		for (StatsRow row : rows) {
			element.add(row.toXML());
		}
		return element;
	}
	
	public List<StatsRow> getRows() {
		return rows;
	}

	public void setRows(List<StatsRow> rows) {
		this.rows = rows;
	}

}
