/*
 * A link that opens, in a popup, the source view page for the file named in its item context's
 * data row.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.page.source.SourceViewPage;

import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.PopupSettings;
import org.apache.wicket.model.IModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class SourceViewLink extends Link<ItemContext> {

	public SourceViewLink(String id, IModel<ItemContext> model) {
		super(id, model);
		// The popup window is resizable and has scrollbars.
		setPopupSettings(new PopupSettings("popup", PopupSettings.RESIZABLE|PopupSettings.SCROLLBARS));
	}

	protected ItemContext getContext() {
		return (ItemContext)getDefaultModelObject();
	}

	@Override
	public void onClick() {
		// Permission is checked at click time; without the VIEW_SOURCE permission an
		// AccessDeniedException is thrown and no page opens.
		if (!SecurityHelper.hasPermission(ConfigurationPermission.VIEW_SOURCE.name())) {
			throw new AccessDeniedException("You dont have permission to access the source code");
		}
		
		DataRow row = getContext().getDataRow();
		
		PageParameters params = new PageParameters();
		// The row's fileName, repository, edition and buildId values are passed as the page
		// parameters file, repository, edition and build.
		params.add("file", row.getValueAsString("fileName"));
		params.add("repository", row.getValueAsString("repository"));
		params.add("edition", row.getValueAsString("edition"));
		params.add("build", row.getValueAsString("buildId"));
		setResponsePage(new SourceViewPage(params));
	}

}
