/*
 * Wicket panel that shows the system output and system error text of the first row of the
 * renderer's default report. It shows a title built from the row's package, class and optional
 * test name, a download link for both texts in one temp file, and two tabs, each with up to the
 * last MAX_LINES lines. The row and both texts are read once in the constructor and captured by
 * the anonymous model and tabs. getSysOut and getSysErr return "N/A" in place of a missing or
 * empty value.
 */
package com.welremex.quickbuild.plugin.report.junit.renderer;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.web.jquery.JQTabbedPanel;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.DownloadLink;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

public class SystemOutputPanel extends AbstractReportPanel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Upper bound on shown lines per tab; when an output has more, the tab shows only the last
	 * 50000 lines and makes the notice visible.
	 */
	private static final int MAX_LINES = 50000;
	
	public SystemOutputPanel(String id, SystemOutputRenderer renderer, IModel<RendererContext> contextModel) {
		super(id, renderer, contextModel);
		
		final DataRow row = getRow();
		final String sysout = getSysOut();
		final String syserr = getSysErr();
		
		String title;
		// With no row the title is the literal "empty"; the tabs then show "N/A" from the getters.
		if (row == null) {
			title = "empty";
		} else {
			// the title is rendered as markup, so the data values are escaped
			String packageName = StringEscapeUtils.escapeHtml(row.getValueAsString("packageName", "empty"));
			String className = StringEscapeUtils.escapeHtml(row.getValueAsString("className", "empty"));
			title = packageName + "." + className;
			// When the report has a testName column, the title becomes the escaped test name
			// followed by a light span, e.g. "testFoo <span
			// class='light-text'>(com.acme.FooTest)</span>".
			if (row.getReport().getMeta().hasColumn("testName")) {
				title = StringEscapeUtils.escapeHtml(row.getValueAsString("testName")) + " <span class='light-text'>(" + title + ")</span>";
			}
		}
		
		// Escaping is off so the span markup renders; the data parts were already escaped above.
		add(new Label("title", title).setEscapeModelStrings(false));
		
		// Builds the download file only when the model is loaded, as a temp file holding a "System
		// Out" section and then a "System Error" section.
		IModel<File> fileModel = new LoadableDetachableModel<File>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected File load() {
				File file = FileUtils.createTempFile("sysout", "");
				StringBuffer sb = new StringBuffer();
				if (sysout != null) {
					sb.append("System Out\n\n");
					sb.append(sysout);
				} 
				if (syserr != null) {
					sb.append("\n\nSystem Error\n\n");
					sb.append(syserr);
				}
				FileUtils.writeFile(file, sb.toString());
				return file;
			}
		};
		// The temp file is deleted once it has been downloaded, so each download writes a new file
		// through the model.
		DownloadLink link = new DownloadLink("saveLink", fileModel).setDeleteAfterDownload(true);
		add(link);

		List<ITab> tabs = Lists.newArrayList();
		
		tabs.add(new ITab() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public IModel<String> getTitle() {
				return Model.of("System-out");
			}

			@Override
			public WebMarkupContainer getPanel(String containerId) {
				Fragment fragment = new Fragment(containerId, "outputFrag", SystemOutputPanel.this);
				// StringUtils.split treats runs of '\n' as one separator and drops empty tokens,
				// so blank lines do not count toward MAX_LINES and are not shown.
				String[] outLines = StringUtils.split(sysout, '\n');
				fragment.add(new WebMarkupContainer("noticeMessage").setVisible(outLines.length>MAX_LINES));
				WebMarkupContainer span = new WebMarkupContainer("span");
				fragment.add(span);
				// Escaping stays on because the output is raw text from the test run.
				span.add(new Label("output", truncateLines(outLines, MAX_LINES)).setEscapeModelStrings(true));
				return fragment;
			}

			@Override
			public boolean isVisible() {
				return true;
			}
		});

		tabs.add(new ITab() {

			private static final long serialVersionUID = 1L;

			@Override
			public IModel<String> getTitle() {
				return Model.of("System-err");
			}

			@Override
			public WebMarkupContainer getPanel(String containerId) {
				Fragment fragment = new Fragment(containerId, "outputFrag", SystemOutputPanel.this);
				String[] outLines = StringUtils.split(syserr, '\n');
				fragment.add(new WebMarkupContainer("noticeMessage").setVisible(outLines.length>MAX_LINES));
				WebMarkupContainer span = new WebMarkupContainer("span");
				// Appends err-msg to any existing class value, joined by a space, so only the
				// error tab gets that style.
				span.add(new AttributeAppender("class", Model.of("err-msg"), " "));
				fragment.add(span);
				span.add(new Label("output", truncateLines(outLines, MAX_LINES)).setEscapeModelStrings(true));
				return fragment;
			}

			@Override
			public boolean isVisible() {
				return true;
			}
		});
		
		add(new JQTabbedPanel("outputs", tabs));
	}
	
	/**
	 * Returns the first row of the default report, or null when that report is missing or has no
	 * rows; the constructor calls it three times.
	 */
	private DataRow getRow() {
		DataReport report = getDefaultReport();
		if (report != null && !report.isEmpty())
			return report.getRow(0);
		return null;
	}
	
	/**
	 * Gives "N/A" both when there is no row and when the sysout value is null or empty, so callers
	 * get a non-null string.
	 */
	private String getSysOut() {
		DataRow row = getRow();
		if (row == null)
			return "N/A";

		String sysout = row.getValueAsString("sysout");
		if (Strings.isNullOrEmpty(sysout))
			return "N/A";
		return sysout;
	}

	/**
	 * Same fallback as getSysOut, applied to the syserr column.
	 */
	private String getSysErr() {
		DataRow row = getRow();
		if (row == null)
			return "N/A";

		String syserr = row.getValueAsString("syserr");
		if (Strings.isNullOrEmpty(syserr))
			return "N/A";
		return syserr;
	}
	
	private String truncateLines(String[] lines, int n) {
		if (lines == null)
			return null;

		int start = lines.length - n;
		StringBuffer sb = new StringBuffer();
		if (start <= 0) {
			start = 0;
		} else {
			sb.append("... ... ... \n\n");
		}
		for (int i=start; i<lines.length; i++) {
			sb.append(lines[i]).append("\n");
		}
		return sb.toString();
	}	
}
