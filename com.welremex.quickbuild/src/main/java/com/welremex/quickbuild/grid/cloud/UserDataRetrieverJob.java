/*
 * Node job that computes user data once per loaded class and hands the cached value to every later
 * call.
 */
package com.welremex.quickbuild.grid.cloud;

import com.welremex.quickbuild.grid.NodeJob;
import com.welremex.quickbuild.util.Single;

import java.io.Serializable;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDataRetrieverJob implements NodeJob {

	private static final Logger logger = LoggerFactory.getLogger(UserDataRetrieverJob.class);
	
	/**
	 * Null means not yet computed; a Single wrapping null records a failed attempt, so that
	 * attempt is not retried.
	 */
	private static Single<String> userData;
	
	@Override
	public Serializable execute(Serializable... params) {
		// The class lock ensures only one caller does the first computation; later calls ignore
		// their params.
		synchronized (UserDataRetrieverJob.class) {
			if (userData == null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends UserDataRetriever> retrieverClass = (Class<? extends UserDataRetriever>) params[0];
					userData = new Single<>(retrieverClass.newInstance().retrieveUserData(ArrayUtils.subarray(params, 1, params.length)));
				} catch (Exception e) {
					logger.debug("Error finding node user data.", e);
					userData = new Single<>(null);
				}
			}
			return userData.getValue();
		}
	}

}
