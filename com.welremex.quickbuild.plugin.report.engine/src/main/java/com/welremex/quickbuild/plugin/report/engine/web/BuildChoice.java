/*
 * Builds a panel with a version text field bound to the given model, a list of the latest builds
 * of the current configuration, and a fixed row of shortcut links. Picking a listed build is
 * handled in the browser: a script writes the version into the field and no request is sent.
 * Picking a shortcut sends an Ajax request that calls the subclass's OnShortcut with the shortcut.
 * The build list is loaded again on each render through a detachable model, so it is not kept
 * between requests.
 */
package com.welremex.quickbuild.plugin.report.engine.web;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

/**
 * Picks a build of the current configuration: its version may be typed in, chosen from the
 * latest builds, or given by a shortcut such as the previous successful build.
 */
public abstract class BuildChoice extends Panel {

	private static final long serialVersionUID = 1L;

	/**
	 * How many of the latest builds are offered.
	 */
	private static final int MAX_BUILDS = 20;

	public static enum BuildShortcut {
		PREVIOUS_SUCCESSFUL("Previous successful build"), 
		LATEST_RECOMMENDED("Latest recommended build"), 
		PREVIOUS_FAILED("Previous failed build"), 
		ALL_BUILDS("All builds");

		private final String displayName;

		private BuildShortcut(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	public BuildChoice(String id, IModel<String> versionModel) {
		super(id, versionModel);
		setOutputMarkupId(true);

		final TextField<String> versionField = new TextField<String>("version", versionModel);
		// Without this the field's id attribute is not rendered, and the jQuery selector in each
		// build link's script would match nothing.
		versionField.setOutputMarkupId(true);
		add(versionField);

		WebMarkupContainer buildsContainer = new WebMarkupContainer("builds");
		add(buildsContainer);
		buildsContainer.add(new ListView<BuildFragment>("build", new LoadableDetachableModel<List<BuildFragment>>() {

			private static final long serialVersionUID = 1L;

			@Override
			protected List<BuildFragment> load() {
				// Runs once per request when the list first reads its model, and the result is
				// dropped at detach.
				return BuildUtils.getLatestBuilds(Context.getConfiguration(), MAX_BUILDS);
			}
			
		}) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<BuildFragment> item) {
				BuildFragment build = item.getModelObject();
				WebMarkupContainer link = new WebMarkupContainer("link");
				// A build with no version is shown and entered as "#" followed by its id, e.g. id
				// 42 gives "#42".
				String version = build.getVersion() == null ? "#" + build.getId() : build.getVersion();
				// Backslashes are escaped before quotes so the backslashes added for quotes are
				// not doubled again; e.g. a'b becomes a\'b inside the single-quoted string. The
				// trailing "return false;" stops the browser from following the link.
				String script = "$('#" + versionField.getMarkupId() + "').val('" 
						+ version.replace("\\", "\\\\").replace("'", "\\'") + "');" 
						+ getBuildChangedJavascript(build) + " return false;";
				link.add(new AttributeModifier("onclick", Model.of(script)));
				// The build's status name in lower case is added as a second CSS class after
				// "build-status".
				link.add(new AttributeModifier("class", Model.of("build-status " + build.getStatus().name().toLowerCase())));
				link.add(new Label("version", version));
				item.add(link);
			}
			
		});

		add(new ListView<BuildShortcut>("shortcut", Arrays.asList(BuildShortcut.values())) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<BuildShortcut> item) {
				final BuildShortcut shortcut = item.getModelObject();
				AjaxLink<Void> link = new AjaxLink<Void>("link") {

					private static final long serialVersionUID = 1L;

					@Override
					public void onClick(AjaxRequestTarget target) {
						// The shortcut is captured per item, so each link reports its own entry
						// and the subclass decides what to change and which components to add to
						// the target.
						OnShortcut(shortcut, target);
					}
					
				};
				link.add(new Label("label", shortcut.getDisplayName()));
				item.add(link);
			}
			
		});
	}

	/**
	 * Called when a shortcut is picked.
	 */
	protected abstract void OnShortcut(BuildShortcut shortcut, AjaxRequestTarget target);

	/**
	 * Script run in the browser after a build of the list was picked and its version put into
	 * the field.
	 */
	protected CharSequence getBuildChangedJavascript(BuildFragment build) {
		// The default runs nothing more after the field is set.
		return "";
	}

}
