/*
 * Holds the plugin's limit on stored system output, set in megabytes from 1 to 100 (default 1).
 * maxBytes converts it, so 1 becomes 1024 × 1024 = 1,048,576 bytes, and getMaxBytes reads the
 * current setting through PluginSettingHelper.
 */
package com.welremex.quickbuild.plugin.report.junit;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

public class PluginSetting {

	private int blobDataSize = 1;

	@Editable(name="Max mega-bytes for system output", 
			description="Specifies the max length for system output. By default, it is 1MB.")
	@Min(1)
	@Max(100)
	public int getBlobDataSize() {
		return blobDataSize;
	}

	public void setBlobDataSize(int blobDataSize) {
		this.blobDataSize = blobDataSize;
	}

	public int maxBytes() {
		return getBlobDataSize() * 1024 * 1024;
	}
	
	public static int getMaxBytes() {
		PluginSetting setting = (PluginSetting) PluginSettingHelper.getSetting(JUnitPlugin.class, true);
		return setting.maxBytes();
	}

}
