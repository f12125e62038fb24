/*
 * Resumes the system through GET /resume, for administrators only. It clears the pause record that
 * PauseResource stores and saves the system settings.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.system.SystemSetting;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("/resume")
public class ResumeResource {
	
	@GET
	public String resume() {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());

		SystemSetting systemSetting = SettingManager.instance.getSystemSettingDef();
		systemSetting.setPauseSystem(null);
		
		SettingManager.instance.saveSystemSetting(systemSetting);
		
		return "resumed";
	}
}
