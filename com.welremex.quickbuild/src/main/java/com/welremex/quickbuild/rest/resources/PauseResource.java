/*
 * Pauses the system through GET /pause, for administrators only. It stores a new pause record in
 * the system settings holding the given reason and, when known, the caller's display name.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.system.PauseSystem;
import com.welremex.quickbuild.setting.system.SystemSetting;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

@Path("/pause")
public class PauseResource {
	
	@GET
	public String pause(@QueryParam("reason") String reason) {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
		
		SystemSetting systemSetting = SettingManager.instance.getSystemSettingDef();
		// A fresh PauseSystem replaces any earlier one, so pausing again overwrites the previous
		// reason and user.
		systemSetting.setPauseSystem(new PauseSystem());
		systemSetting.getPauseSystem().setReason(reason);
		
		User user = Context.getUser();
		// With no user in the context, the pause record carries only the reason.
		if (user != null)
			systemSetting.getPauseSystem().setUser(user.getDisplayName());
		
		SettingManager.instance.saveSystemSetting(systemSetting);
		
		return "paused";
	}
}
