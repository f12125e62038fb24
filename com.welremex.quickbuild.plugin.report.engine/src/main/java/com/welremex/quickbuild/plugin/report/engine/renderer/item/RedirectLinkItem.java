package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.web.page.build.BuildPage;

import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * A link to another tab of the same category for the row's build. The item's filters, applied to
 * the row, become the session filter, so the target tab opens showing only the matching records.
 */
public class RedirectLinkItem extends FilterLinkItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Title of the tab of the category the link leads to.
	 */
	@Alias
	private String subTab;

	public RedirectLinkItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "REDIRECT_LINK";
	}

	@Override
	protected AbstractLink doCreateLink(String id, final ItemContext context) {
		return new Link<Void>(id) {

			private static final long serialVersionUID = 1L;

			@Override
			public void onClick() {
				if (!getFilters().isEmpty()) {
					ReportFilter filter = createFilter(context);
					SessionData.get().setFilter(filter);
				}
				if (!Strings.isNullOrEmpty(context.getReportSet()))
					SessionData.get().setReportSet(context.getReportSet());
				setResponsePage(getTargetPage(), getTargetParameters(context));
			}
			
		};
	}

	protected Class<? extends org.apache.wicket.Page> getTargetPage() {
		return BuildPage.class;
	}

	/**
	 * The build page of the row's build, opened at the category's tab and the sub tab.
	 */
	protected PageParameters getTargetParameters(ItemContext context) {
		return BuildPage.params4(context.getBuild().getId(), getTabIds());
	}

	protected String[] getTabIds() {
		if (Strings.isNullOrEmpty(subTab))
			return new String[] {getCategory().getName()};
		else
			return new String[] {getCategory().getName(), subTab};
	}

	public String getSubTab() {
		return subTab;
	}

	public void setSubTab(String subTab) {
		this.subTab = subTab;
	}

}
