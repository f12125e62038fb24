package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.web.ImageLinkPanel;
import com.welremex.quickbuild.plugin.report.engine.web.LinkPanel;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * A text item shown as a link: the item text, or an image when an image url is set. Subclasses
 * make the link; it is disabled for rows where {@link #isEnabled(ItemContext)} is false.
 */
public abstract class AbstractLinkItem extends TextItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Expression evaluated against the row; the link is enabled only when it yields true.
	 */
	@Alias(name="enabled")
	private String enabledExpression;
	
	/**
	 * Image under /images shown instead of the text, e.g. "report/one-chart.gif".
	 */
	@Alias(name="image")
	private String imageUrl;

	public AbstractLinkItem(AbstractRenderer renderer) {
		super(renderer);
	}

	protected abstract AbstractLink doCreateLink(String id, ItemContext context);

	/**
	 * Creates the link for the row, enabled as {@link #isEnabled(ItemContext)} says.
	 */
	public AbstractLink createLink(String id, ItemContext context) {
		AbstractLink link = doCreateLink(id, context);
		if (!isEnabled(context))
			link.setEnabled(false);
		return link;
	}

	public boolean isEnabled(ItemContext context) {
		if (Strings.isNullOrEmpty(enabledExpression))
			return true;
		Object result = ReportHelper.evaluate(enabledExpression, buildExpressionContext(context));
		return Boolean.TRUE.equals(result);
	}

	@Override
	public Component createComponent(String id, final IModel<ItemContext> model) {
		return new TextItemPanel(id, this, model) {

			private static final long serialVersionUID = 1L;

			@Override
			protected Component createValueItem(String id) {
				final ItemContext context = getContext();
				Component c;
				if (useImage()) {
					c = new ImageLinkPanel(id, Model.of(getImagePath())) {

						private static final long serialVersionUID = 1L;

						@Override
						protected AbstractLink createLink(String linkId) {
							return AbstractLinkItem.this.createLink(linkId, context);
						}
					};
				} else {
					c = new LinkPanel(id, getText(context), isEscaped()) {

						private static final long serialVersionUID = 1L;

						@Override
						protected AbstractLink createLink(String linkId) {
							return AbstractLinkItem.this.createLink(linkId, context);
						}
					};
				}
				afterComponentCreated(c, context, getText(context));
				return c;
			}
			
		};
	}

	public boolean useImage() {
		return !Strings.isNullOrEmpty(imageUrl);
	}

	/**
	 * The image url under /images, e.g. "report/one-chart.gif" gives "/images/report/one-chart.gif".
	 */
	protected String getImagePath() {
		if (imageUrl.charAt(0) == '/')
			return "/images" + imageUrl;
		else
			return "/images/" + imageUrl;
	}

	public String getEnabledExpression() {
		return enabledExpression;
	}

	public void setEnabledExpression(String enabledExpression) {
		this.enabledExpression = enabledExpression;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

}
