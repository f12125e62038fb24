/*
 * Drop-down cell item that opens an IssueModificationPanel listing the changesets of an issue. It
 * is enabled only when the row's modifications value is positive and the user holds
 * ACCESS_BUILD_CHANGES permission on the row's configuration.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.DropDownItem;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class IssueModificationDropDownItem extends DropDownItem {
	
	private static final long serialVersionUID = 1L;
	
	public IssueModificationDropDownItem(AbstractRenderer renderer) {
		super(renderer);
		setEnabledExpression("modifications > 0");
		setImageUrl("tiny-arrow-down.gif");
	}

	@Override
	public Component createDropDownContent(String id, IModel<ItemContext> model) {
		return new IssueModificationPanel(id, this, model);
	}
	
	@Override
	public boolean isEnabled(ItemContext context) {
		// The inherited check runs first, so the permission lookup is skipped when that check
		// already fails.
		if (!super.isEnabled(context))
			return false;
		
		return SecurityHelper.hasPermission(context.getConfiguration(), ConfigurationPermission.ACCESS_BUILD_CHANGES.name());
	}

}
