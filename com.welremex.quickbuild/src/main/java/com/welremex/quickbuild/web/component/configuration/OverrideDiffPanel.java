/*
 * Shows a diff-icon link that pops up a side-by-side XML diff of one setting, comparing the
 * declaring configuration with an overriding one. Only the two ids are kept. Detachable models
 * reload the configurations on each request, and detachModels releases them. A subclass supplies
 * getSetting; its result is turned into XML through VersionedDocument and split into lines for the
 * diff panel. The panel is visible only when both configurations exist, the declarer is the
 * current context configuration, the two differ, and the user may access the override's settings.
 */
package com.welremex.quickbuild.web.component.configuration;

import com.google.common.base.Charsets;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.component.icon.OctIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.page.source.DefaultSourceDiffPanel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public abstract class OverrideDiffPanel extends Panel {

	private IModel<Configuration> declareConfigurationModel;
	
	private IModel<Configuration> overrideConfigurationModel;

	public OverrideDiffPanel(String id, @Nullable final Configuration declarer, 
			@Nullable final Configuration override) {
		super(id);
		// Only ids are captured, so the panel does not hold entity objects between requests. A
		// null configuration gives a null id, and its model then loads null.
		final Long declareConfigurationId = declarer!=null?declarer.getId():null;
		final Long overrideConfigurationId = override!=null?override.getId():null;
		declareConfigurationModel = new LoadableDetachableModel<Configuration>() {
			@Override
			protected Configuration load() {
				if (declareConfigurationId != null)
					return ConfigurationManager.instance.load(declareConfigurationId);
				else
					return null;
			}
		};
		
		overrideConfigurationModel = new LoadableDetachableModel<Configuration>() {
			@Override
			protected Configuration load() {
				if (overrideConfigurationId != null)
					return ConfigurationManager.instance.load(overrideConfigurationId);
				else 
					return null;
			}
		};
		
		WebMarkupContainer link = new WebMarkupContainer("link");
		add(link);
		// The popup content is built only when the popup opens, so the settings come from
		// configurations freshly loaded at that moment rather than at construction.
		link.add(new PopupBehavior() {
			
			@Override
			protected Component getPopup(String componentId) {
				String prevSettingString;
				String currentSettingString;
				List<String> prevSettingLines;
				List<String> currentSettingLines;
				Configuration override = getOverrideConfiguration();
				Configuration declarer = getDeclareConfiguration();
				// The override side becomes the "previous" text and the declarer the "current"
				// one. A missing configuration yields a null setting, which is passed to
				// VersionedDocument.fromBean unchanged.
				Object prevSetting = override!=null?getSetting(override):null;
				Object currentSetting = declarer!=null?getSetting(declarer):null;
				prevSettingString = VersionedDocument.fromBean(prevSetting).toXML();
				currentSettingString = VersionedDocument.fromBean(currentSetting).toXML();
			
				try {
					// Encoding the XML to UTF-8 bytes and reading it back with IOUtils.readLines
					// splits it into a list of lines. Any IOException is rethrown unchecked.
					prevSettingLines = IOUtils.readLines(new ByteArrayInputStream(
							prevSettingString.getBytes(Charsets.UTF_8)));
			
					currentSettingLines = IOUtils.readLines(new ByteArrayInputStream(
							currentSettingString.getBytes(Charsets.UTF_8)));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				// Declarer lines are passed before override lines, in the order
				// DefaultSourceDiffPanel receives them here. The title and the "xml" language are
				// fixed.
				return new DefaultSourceDiffPanel(componentId, "Overriden difference", "xml",
						currentSettingLines.toArray(new String[0]), 
						prevSettingLines.toArray(new String[0]), false);
			}
		});
		link.add(new SvgIcon("icon", OctIcon.file_diff_16));
	}

	private Configuration getDeclareConfiguration() {
		return declareConfigurationModel.getObject();
	}

	private Configuration getOverrideConfiguration() {
		return overrideConfigurationModel.getObject();
	}

	@Override
	protected void onConfigure() {
		super.onConfigure();
		Configuration override = getOverrideConfiguration();
		Configuration declarer = getDeclareConfiguration();
		Configuration current = Context.getConfiguration();
		// Requiring the declarer to be the Context configuration and to differ from the override
		// means that viewing the override itself shows no link. The permission is checked against
		// the override, not the declarer.
		setVisible(override != null && 
				declarer != null && 
				declarer.getId().equals(current.getId()) &&
				!declarer.getId().equals(override.getId()) &&
				SecurityHelper.hasPermission(override, ConfigurationPermission.ACCESS_SETTINGS.name()));
	}

	@Override
	public void detachModels() {
		// Detaching both models drops the loaded configurations at the end of the request, so the
		// next getObject reloads them by id. super runs afterwards for the component's own model.
		declareConfigurationModel.detach();
		overrideConfigurationModel.detach();
		
		super.detachModels();
	}

	/**
	 * Returns the object to compare for one configuration; it is called only with a non-null
	 * configuration.
	 */
	protected abstract Object getSetting(Configuration configuration);

}
