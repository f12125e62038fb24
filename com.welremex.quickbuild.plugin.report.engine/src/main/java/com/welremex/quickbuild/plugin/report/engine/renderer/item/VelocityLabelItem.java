/*
 * Renders a label by evaluating a Velocity template against the item's expression context plus a
 * "utils" helper. When no template is set, it uses the value expression as the template instead.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

/**
 * Use velocity template to render the value of the label
 */
public class VelocityLabelItem extends VelocityItem {
	
    private static final long serialVersionUID = 1L;

	public VelocityLabelItem(AbstractRenderer renderer) {
        super(renderer);
    }

    public String getType() {
        return "VELOCITY_LABEL";
    }

	@Override
	public Component createComponent(String id, IModel model) {
        ItemContext context = (ItemContext) model.getObject();
        // Copying into a new map lets "utils" be added without changing the context's own
        // expression map.
        Map ec = new HashMap();
        ec.putAll(context.getExpressionContext());
        ec.put("utils", ReportUtils.getInstance());
        String template = getTemplate();
        if (StringUtils.isEmpty(template)) {
        	template = getValueExpression(); // fall back to the value expression
        }
        String text = ReportHelper.evaluateVelocity(template, ec);
        // Escaping is turned off, so the evaluated text is put into the page as markup.
        return new Label(id, text).setEscapeModelStrings(false);
	}

}
