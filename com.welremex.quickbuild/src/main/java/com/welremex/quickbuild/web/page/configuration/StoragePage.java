/*
 * Shows the current configuration's storage directory. During initialization it asks the
 * configuration for the directory. If that works, it shows the absolute path and a directory
 * browser. If the lookup throws, it logs the error and switches the container to an error-styled
 * message with placeholder components. Viewing the page requires the storage-access permission.
 */
package com.welremex.quickbuild.web.page.configuration;

import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.DirectoryView;

import java.io.File;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class StoragePage extends ConfigurationPage {

	private static final Logger logger = LoggerFactory.getLogger(StoragePage.class);
	
	public StoragePage(PageParameters params) {
		// The first indexed page parameter holds the configuration id.
		this(params.get(0).toLong());
	}
	
	public StoragePage(Long configurationId) {
		super(configurationId);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		WebMarkupContainer container = new WebMarkupContainer("container");
		add(container);
		
		File storageDir;
		try {
			// Any exception from the lookup is caught here and turned into a null directory. That
			// null selects the error branch below rather than breaking the whole page.
			storageDir = getConfiguration().getStorageDir();
		} catch (Exception e) {
			logger.error("Error getting storage directory.", e);
			storageDir = null;
		}
		// Both branches add components with the ids "location", "directoryView" and "errorDetail".
		// Wicket fails at render time if a markup id has no matching component, so neither branch
		// can drop one.
		if (storageDir != null) {
			container.add(new Label("location", storageDir.getAbsolutePath()));
			
			container.add(new DirectoryView("directoryView", new Model<File>(storageDir)));
			// The error detail exists only to satisfy the markup and is hidden whenever the
			// directory loaded.
			container.add(new WebMarkupContainer("errorDetail"));
			container.get("errorDetail").setVisible(false);
		} else {
			// This replaces the container's class attribute to style it as an error box.
			container.add(new AttributeModifier("class", "round red window"));
			container.add(new Label("location", "Error getting storage directory"));
			
			// A plain container stands in for the directory browser because there is no directory
			// to show.
			container.add(new WebMarkupContainer("directoryView"));
			Label detail = new Label("errorDetail", 
					"This is probably caused by invalid embedded scripts in storage setting of the configuration. "
					+ "Please check server log for more details.");
			container.add(detail);
		}
	}

	@Override
	protected boolean isAuthorized() {
		// The check uses only the permission's enum name and passes no configuration argument.
		return SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_STORAGE.name());
	}

}
