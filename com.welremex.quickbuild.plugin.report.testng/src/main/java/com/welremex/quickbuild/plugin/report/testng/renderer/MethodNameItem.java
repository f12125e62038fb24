/*
 * Redirect link that shows a method as name(params) and leads to the Failed Methods sub-tab,
 * filtered by row id; only FAIL rows get an enabled, red link.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.google.common.base.Objects;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.RedirectLinkItem;

public class MethodNameItem extends RedirectLinkItem {
	private static final long serialVersionUID = 1L;

	public MethodNameItem(AbstractRenderer renderer) {
		super(renderer);
		setEscaped(true);
		setSubTab("Failed Methods");
		setFilterBy("id");
	}

	@Override
	public boolean isEnabled(ItemContext context) {
		// Objects.equal is null-safe and case-sensitive, so a null or lowercase status leaves the
		// link disabled.
		return Objects.equal("FAIL", context.getDataRow().getValueAsString("status"));
	}

	@Override
	public String getText(ItemContext context) {
		DataRow dataRow = context.getDataRow();
		String methodName = dataRow.getValueAsString("methodName");
		String params = dataRow.getValueAsString("params");
		return methodName+"("+params+")";
	}

	@Override
	public String getColor(ItemContext context) {
		// Any status other than exactly FAIL returns null, so no color is given.
		String status = context.getDataRow().getValueAsString("status");
		if (Objects.equal("FAIL", status))
			return "#FF1A00";
		else 
			return null;
	}

}
