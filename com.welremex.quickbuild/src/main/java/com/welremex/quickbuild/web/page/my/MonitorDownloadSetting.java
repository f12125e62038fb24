/*
 * Holds the platform chosen in the tray monitor download form. MyPage edits it through a bean
 * editor and uses the value twice: to pick the per-platform swt.jar under lib, and, by its prefix,
 * to choose the archive format. The offered choices are the subdirectory names under
 * addons/traymonitor/lib in the install directory.
 */
package com.welremex.quickbuild.web.page.my;

import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.bootstrap.Bootstrap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;

@SuppressWarnings("serial")
public class MonitorDownloadSetting {
	/**
	 * This default stays in place until the editor updates the bean, and it names the lib
	 * subdirectory whose swt.jar gets packed.
	 */
	private String platform = "windows-x86-32";
	
	@Editable(order=50, description="Choose your OS platform. The 64-bit tray monitor requires "
			+ "64-bit JVM. If you are running a 32-bit JVM on your 64-bit OS, please download the "
			+ "32-bit version.")
	@ChoiceProvider("getPlatformChoices")
	@NotNull
	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	@SuppressWarnings("unused")
	private static List<String> getPlatformChoices() {
		List<String> choices = new ArrayList<>();
		for (File file: new File(Bootstrap.installDir, "addons/traymonitor/lib").listFiles()) {
			if (file.isDirectory())
				choices.add(file.getName());
		}
		
		Collections.sort(choices);
		return choices;
	}
}
