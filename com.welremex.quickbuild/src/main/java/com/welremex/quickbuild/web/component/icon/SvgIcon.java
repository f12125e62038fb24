package com.welremex.quickbuild.web.component.icon;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.WebComponent;
import org.apache.wicket.markup.parser.XmlTag.TagType;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.cycle.RequestCycle;

/**
 * Renders an icon of an SVG sprite. Attached to an &lt;svg&gt; tag, the tag gets a &lt;use&gt;
 * body; attached to any other tag, a whole &lt;svg&gt; element is written as its body. A null
 * icon renders an empty icon.
 */
@SuppressWarnings("serial")
public class SvgIcon extends WebComponent {

	public SvgIcon(String id, SvgIconType iconType) {
		this(id, Model.of(iconType));
	}
	
	public SvgIcon(String id, IModel<SvgIconType> iconModel) {
		super(id, iconModel);
	}

	private SvgIconType getIconType() {
		return (SvgIconType) getDefaultModelObject();
	}
	
	private String getCssClass() {
		SvgIconType iconType = getIconType();
		if (iconType != null)
			return "icon icon-" + iconType.getSymbol();
		else
			return "icon";
	}
	
	@Override
	protected void onComponentTag(ComponentTag tag) {
		super.onComponentTag(tag);
		
		if (tag.isOpenClose())
			tag.setType(TagType.OPEN);
		if (tag.getName().equalsIgnoreCase("svg")) 
			tag.put("class", CssClassNames.parse(tag.getAttribute("class")).addRaw(getCssClass()).asString());
	}

	@Override
	public void onComponentTagBody(MarkupStream markupStream, ComponentTag openTag) {
		StringBuilder body = new StringBuilder();
		boolean svgTag = openTag.getName().equalsIgnoreCase("svg");
		if (!svgTag) 
			body.append("<svg class='").append(getCssClass()).append("'>");
		SvgIconType iconType = getIconType();
		if (iconType != null) {
			String url = RequestCycle.get().getUrlRenderer().renderContextRelativeUrl(iconType.getSprite()) 
					+ "#" + iconType.getSymbol();
			body.append("<use xlink:href='").append(url).append("'/>");
		}
		if (!svgTag)
			body.append("</svg>");
		replaceComponentTagBody(markupStream, openTag, body);
	}
	
}
