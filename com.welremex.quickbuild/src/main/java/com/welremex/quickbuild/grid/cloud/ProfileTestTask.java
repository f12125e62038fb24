/*
 * Every minute, reloads by id and test-launches each cached cloud profile lacking test info,
 * logging failures so later profiles still run; an interrupt ends the loop.
 */
package com.welremex.quickbuild.grid.cloud;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.entitymanager.CloudProfileManager;
import com.welremex.quickbuild.model.CloudProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileTestTask implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(ProfileTestTask.class);
	
	@Override
	public void run() {
		while (true) {
			for (CloudProfile profile: CacheManager.instance.getCloudProfiles()) {
				// Checked per profile so a stop request takes effect mid-pass; this call also
				// clears the interrupt flag.
				if (Thread.interrupted())
					return;
				if (profile.getTestInfo() == null) {
					try {
						profile = CloudProfileManager.instance.load(profile.getId());
						CloudProfileManager.instance.testLaunch(profile);
					} catch (Exception e) {
						logger.error("Error saving cloud profile '" + profile.getName() + "'.", e);
					}
				}
			}
			try {
				// An interrupt during this pause also stops the task.
				Thread.sleep(60*1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

}
