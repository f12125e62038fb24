/*
 * Returns the current pause record from the cached system settings without any access check;
 * ResumeResource sets this record to null.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.setting.system.PauseSystem;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("/paused")
public class PausedResource {
	@GET
	public PauseSystem getPauseReason() {
		return CacheManager.instance.getSystemSetting().getPauseSystem();
	}
}
