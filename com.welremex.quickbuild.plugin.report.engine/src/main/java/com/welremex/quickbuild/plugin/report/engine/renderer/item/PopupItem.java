/*
 * Adds a new-window mode to the drop-down item. With newWindow off, createComponent and
 * doCreateLink defer to the drop-down behaviour. With it on, the item renders as a plain text or
 * image link; a click builds the same RendererContext as the drop-down, renders the popup renderer
 * into a PopupPage and sends that page to a resizable, scrollable popup window.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.PopupSettings;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * A drop-down item that can instead open its popup renderer in a new browser window, titled 
 * with the interpolated title.
 */
public class PopupItem extends DropDownItem {

	private static final long serialVersionUID = 1L;

	@Alias
	private boolean newWindow = false;

	public PopupItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "POPUP";
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		if (isNewWindow())
			return createLinkComponent(id, model);
		else
			return super.createComponent(id, model);
	}

	/**
	 * The link component of the plain link items, which opens the window.
	 */
	private Component createLinkComponent(String id, IModel<ItemContext> model) {
		return new TextItemPanel(id, this, model) {

			private static final long serialVersionUID = 1L;

			@Override
			protected Component createValueItem(String id) {
				return PopupItem.this.createLinkPanel(id, getContext());
			}
		};
	}

	/**
	 * Both link panels go through createLink, so the enabled check still applies, including the
	 * requirement for a popup renderer.
	 */
	private Component createLinkPanel(String id, final ItemContext context) {
		if (useImage()) {
			return new com.welremex.quickbuild.plugin.report.engine.web.ImageLinkPanel(id, Model.of(getImagePath())) {
				private static final long serialVersionUID = 1L;

				@Override
				protected AbstractLink createLink(String linkId) {
					return PopupItem.this.createLink(linkId, context);
				}
			};
		} else {
			return new com.welremex.quickbuild.plugin.report.engine.web.LinkPanel(id, getText(context), isEscaped()) {
				private static final long serialVersionUID = 1L;

				@Override
				protected AbstractLink createLink(String linkId) {
					return PopupItem.this.createLink(linkId, context);
				}
			};
		}
	}

	@Override
	protected AbstractLink doCreateLink(String id, final ItemContext context) {
		// Outside new-window mode the drop-down's plain link is returned unchanged.
		if (!isNewWindow())
			return super.doCreateLink(id, context);
		
		Link<Void> link = new Link<Void>(id) {

			private static final long serialVersionUID = 1L;

			@Override
			public void onClick() {
				// The renderer context and the title are built at click time, from the item
				// context captured when the link was made.
				RendererContext rc = createRendererContext(context);
				String title = getTitle(context);
				// The popup renderer is used without a null check because createLink disables this
				// link when isEnabled is false, which covers a missing renderer.
				setResponsePage(new PopupPage(title, getPopupRenderer().render(PopupPage.CONTENT_ID, Model.of(rc))));
			}
			
		};
		// Opens the page in a browser window named "popup", with resizing and scroll bars allowed.
		link.setPopupSettings(new PopupSettings("popup", PopupSettings.RESIZABLE | PopupSettings.SCROLLBARS));
		return link;
	}

	public boolean isNewWindow() {
		return newWindow;
	}

	public void setNewWindow(boolean newWindow) {
		this.newWindow = newWindow;
	}

	/**
	 * The page of the new window: the title and the rendered report.
	 */
	public static class PopupPage extends WebPage {

		private static final long serialVersionUID = 1L;

		/**
		 * The popup renderer's component has to be created with this id so that the page can add
		 * it as its content.
		 */
		static final String CONTENT_ID = "content";

		public PopupPage(String title, Component content) {
			add(new Label("title", title == null ? "" : title));
			// A null title leaves the window title empty and hides the heading.
			add(new Label("heading", title == null ? "" : title).setVisible(title != null));
			add(content);
		}
	}

}
