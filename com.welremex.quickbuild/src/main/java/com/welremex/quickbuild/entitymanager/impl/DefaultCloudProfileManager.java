package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.CloudProfileManager;
import com.welremex.quickbuild.entitymanager.TokenManager;
import com.welremex.quickbuild.grid.cloud.LaunchResult;
import com.welremex.quickbuild.grid.cloud.NodeLauncher;
import com.welremex.quickbuild.grid.cloud.TestInfo;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultCloudProfileManager extends AbstractEntityManager<CloudProfile> implements CloudProfileManager {

	private static final Logger logger = LoggerFactory.getLogger(DefaultCloudProfileManager.class);
	
	@Inject
	private CacheManager cacheManager;
	
	@Inject
	private TokenManager tokenManager;
	
	@Override
	@SessionAware
	public CloudProfile get(String name) {
		Query query = getSession().createQuery("from CloudProfile where name=:name");
		query.setParameter("name", name);
		return (CloudProfile) query.uniqueResult();
	}

	/**
	 * The copy gets the source's settings but no test result, so it is tested on its own.
	 */
	@Override
	public CloudProfile copyAsNew(CloudProfile profile) {
		CloudProfile newProfile = new CloudProfile();
		newProfile.setName(profile.getName());
		newProfile.setDescription(profile.getDescription());
		if (profile.getNodeLauncherDOM() != null)
			newProfile.setNodeLauncherDOM(VersionedDocument.fromXML(profile.getNodeLauncherDOM().toXML()));
		newProfile.setIdleTimeToTerminate(profile.getIdleTimeToTerminate());
		newProfile.setMaxNodesToLaunch(profile.getMaxNodesToLaunch());
		newProfile.setRetryPeriod(profile.getRetryPeriod());
		ArrayList<Property> profileAttributes = new ArrayList<>();
		for (Property attribute: profile.getProfileAttributes())
			profileAttributes.add(new Property(attribute.getName(), attribute.getValue()));
		newProfile.setProfileAttributes(profileAttributes);
		return newProfile;
	}

	@Override
	@SessionAware(transactional=true)
	public void save(final CloudProfile profile) {
		super.save(profile);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.cloudProfileSaved(profile);
			}
			
		});
	}

	/**
	 * Nodes launched from the profile are terminated and their tokens deleted before the profile.
	 * A node failing to terminate is logged and does not stop the deletion.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@SessionAware(transactional=true)
	public void delete(CloudProfile profileToDelete) {
		// Work on the instance of this session: queries below load the entity through its
		// references, and a detached copy of it could then not be deleted.
		final CloudProfile profile = getSession().contains(profileToDelete)? profileToDelete: load(profileToDelete.getId());
		Query query = getSession().createQuery("from Token where cloudProfile=:profile");
		query.setParameter("profile", profile);
		for (Token token: (List<Token>) query.list()) {
			if (token.getNodeLaunchId() != null) {
				try {
					profile.getNodeLauncher().terminateNode(token.getNodeLaunchId());
				} catch (Exception e) {
					logger.error("Error terminating node (profile: " + profile.getName() + ", launch id: " 
							+ token.getNodeLaunchId() + ").", e);
				}
			}
			tokenManager.delete(token);
		}
		super.delete(profile);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.cloudProfileRemoved(profile.getId());
			}
			
		});
	}

	/**
	 * Launches a test node with a test token. The profile's test info is reset to wait for that
	 * token: when the node connects, the grid stores its characteristics into the test info and
	 * terminates it. The launch itself runs in the background; if it fails, the error goes into
	 * the test info and the test token is deleted.
	 */
	@Override
	public void testLaunch(CloudProfile profile) {
		Token token = new Token();
		token.setHostName("<Unknown>");
		token.setCloudProfile(profile);
		token.setValue(UUID.randomUUID().toString());
		token.setIp("0.0.0.0");
		token.setPort(0);
		token.setTest(true);
		tokenManager.save(token);
		
		TestInfo testInfo = new TestInfo();
		testInfo.setTestToken(token.getValue());
		profile.setTestInfo(testInfo);
		save(profile);
		
		final Long profileId = profile.getId();
		final String profileName = profile.getName();
		final Long tokenId = token.getId();
		final NodeLauncher nodeLauncher = profile.getNodeLauncher();
		
		logger.info("Test launching node of cloud profile '{}'...", profileName);
		
		Quickbuild.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				Token token = tokenManager.load(tokenId);
				try {
					LaunchResult result = nodeLauncher.launchNode("<$CloudNodeUserData$>" + token.getValue(), true);
					token.setNodeLaunchId(result.getLaunchId());
					if (result.getIp() != null)
						token.setIp(result.getIp());
					token.setPort(result.getPort());
					token.setOverSSL(result.getOverSSL());
					tokenManager.save(token);
				} catch (Exception e) {
					logger.error("Error test launching node of cloud profile '" + profileName + "'.", e);
					CloudProfile profile = get(profileId);
					if (profile != null && profile.getTestInfo() != null 
							&& token.getValue().equals(profile.getTestInfo().getTestToken())) {
						profile.getTestInfo().setErrorMessage(ExceptionUtils.extractImportantMessage(e));
						save(profile);
					}
					tokenManager.delete(tokenId);
				}
			}
			
		});
	}

}
