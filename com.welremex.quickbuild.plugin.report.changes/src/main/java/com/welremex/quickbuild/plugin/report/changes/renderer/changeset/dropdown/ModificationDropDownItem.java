package com.welremex.quickbuild.plugin.report.changes.renderer.changeset.dropdown;

import com.welremex.quickbuild.plugin.report.changes.renderer.file.ByFileRenderer;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SimpleFilterDef;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.DropDownItem;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;

/**
 * Drop-down listing the modified files of a changeset row. The given comma separated row fields
 * (for example "buildId, repository, changeId") pick out the changeset: each becomes a filter on
 * the modification column of the same name, valued from the row.
 */
public class ModificationDropDownItem extends DropDownItem {

	private static final long serialVersionUID = 1L;

	public ModificationDropDownItem(AbstractRenderer renderer, String fields) {
		super(renderer);
		for (String each : fields.split(",")) {
			String field = each.trim();
			if (field.length() > 0)
				addFilter(new SimpleFilterDef("modifications." + field, field));
		}
		setImageUrl("tiny-arrow-down.gif");
		setTitle("Modifications");

		ByFileRenderer files = new ByFileRenderer(renderer.getCategory());
		files.setMode(null);
		files.setContentOnly(true);
		setPopupRenderer(files);
	}

	@Override
	public boolean isEnabled(ItemContext context) {
		if (!super.isEnabled(context))
			return false;
		return SecurityHelper.hasPermission(context.getConfiguration(), ConfigurationPermission.ACCESS_BUILD_CHANGES.name());
	}
}
