/*
 * Shows a row value as an image. With no imageUrl, the value's text is matched case-insensitively
 * against a fixed table of status words such as passed or warning, which picks an icon under
 * /images/report. With imageUrl set, the image path is the URL itself or the result of evaluating
 * it. Only status-word images carry the text as a tooltip.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public class ImageItem extends TextItem{
	private static final long serialVersionUID = 1L;

	/**
	 * Keys are lower-case to match the toLowerCase calls in the lookups, and several words share
	 * an icon; for example true, pass and passed all map to ok.gif.
	 */
	private static Map<String, String> enumImageMap;
	static {
		Map<String, String> map = new HashMap<>();
		map.put("unknown", "unknown.png");
		map.put("true", "ok.gif");
		map.put("success", "successful.gif");
		map.put("pass",  "ok.gif");
		map.put("passed", "ok.gif");
		map.put("successful", "successful.gif");
		map.put("criticalerror", "criticalerror.gif");
		map.put("criticalwarning", "criticalwarning.gif");
		map.put("error", "error.gif");
		map.put("failed", "error.gif");
		map.put("false", "error.gif");
		map.put("failure", "failure.gif");
		map.put("fail", "error.gif");
		map.put("skip", "skip.gif");
		map.put("warn", "warning.gif");
		map.put("warning", "warning.gif");
		map.put("info", "info.gif");
		map.put("information", "info.gif");
		map.put("ignore","ignore.gif");
		map.put("add", "added.gif");
		map.put("modify", "modified.gif");
		map.put("delete", "deleted.gif");
		map.put("priority1", "info.gif");
		map.put("priority2", "info.gif");
		map.put("priority3", "warning.gif");
		map.put("priority4", "warning.gif");
		map.put("priority5", "error.gif");
		map.put("added", "added12x12.gif");
		map.put("fixed", "ok.gif");
		map.put("not_fixed", "notfixed12x12.gif");
		
		enumImageMap = map;			
	}
	
	@Alias(name="imageUrl")
	private String imageUrl;
	
	public ImageItem(AbstractRenderer renderer) {
		super(renderer);
	}

	public String getImagePath(ItemContext context) {
		String text = getText(context);
		// Only an imageUrl that yields nothing gives null, because without imageUrl getText falls
		// back to unknown.
		if (StringUtils.isEmpty(text)) 
			return null;
		
		if (!StringUtils.isEmpty(imageUrl)) 
			return text;
		
		// Unrecognised words get the unknown icon, so Passed becomes /images/report/ok.gif while
		// Done becomes /images/report/unknown.png.
		if (enumImageMap.get(text.toLowerCase()) == null)
			return "/images/report/unknown.png"; 
		
		return "/images/report/" + enumImageMap.get(text.toLowerCase());
	}
	
	@Override
	public String getText(ItemContext context) {
		if (!StringUtils.isEmpty(imageUrl)) {
			Map<String, Object> map = buildExpressionContext(context);
			// A URL that starts with a slash is used as is; anything else is evaluated as an
			// expression over the row, and the result must be a String.
			if (imageUrl.charAt(0) == '/')
				return imageUrl;
			return (String) ReportHelper.evaluate(imageUrl, map);
		}
				
		String str = super.getText(context);
		// An empty row value reads as unknown, which the table maps to the unknown icon.
		if (StringUtils.isEmpty(str)) 
			return "unknown";
		
		return str;
	}
	
	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		ItemContext context = model.getObject();
		String text = getText(context);
		String imagePath = getImagePath(context);
		// A missing path gives a hidden placeholder, so the cell renders nothing.
		if (StringUtils.isEmpty(imagePath)) 
			return new WebMarkupContainer(id).setVisible(false);
		
		// Status-word images use the text as their tooltip; imageUrl images get a null title.
		if (StringUtils.isEmpty(imageUrl)) {
			return new ImageItemPanel(id, text, imagePath);
		}
		else {
			return new ImageItemPanel(id, imagePath); 
		}
	}

	@Override
	public String getType() {
		return "IMAGE";
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
}
