/*
 * Stores user-group memberships and reconciles them from either side: one user against a set of
 * groups, or one group against a set of users. Each save or delete goes through the overriding
 * methods here, which register a transaction callback so the cache manager hears of the change
 * only after commit. After new memberships are created, the optional notification mails the user
 * the names of the groups joined, using the email setting from the setting manager.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.MembershipManager;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.setting.system.EmailSetting;
import com.welremex.quickbuild.util.MiscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultMembershipManager extends AbstractEntityManager<Membership> implements MembershipManager {

	private static final Logger logger = LoggerFactory.getLogger(DefaultMembershipManager.class);
	
	@Inject
	private CacheManager cacheManager;
	
	@Inject
	private SettingManager settingManager;
	
	@Override
	@SessionAware(transactional=true)
	public void save(final Membership membership) {
		super.save(membership);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.membershipSaved(membership);
			}
			
		});
	}

	@Override
	@SessionAware(transactional=true)
	public void delete(final Membership membership) {
		super.delete(membership);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				// The id is read from the deleted object after commit, which tells the cache which
				// entry to drop even though the row is gone.
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.membershipRemoved(membership.getId());
			}
			
		});
	}

	/**
	 * Makes the user a member of exactly the given groups: memberships of other groups are
	 * deleted and missing ones created. Matching is by group id. With notifyByEmail, the user gets
	 * a mail listing the groups newly joined.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@SessionAware(transactional=true)
	public void assign(User user, Collection<Group> groups, boolean notifyByEmail) {
		Set<Long> groupIds = new HashSet<>();
		for (Group group: groups)
			groupIds.add(group.getId());
		
		Query query = getSession().createQuery("from Membership where user=:user");
		query.setParameter("user", user);
		Set<Long> existingGroupIds = new HashSet<>();
		// Memberships of groups that were not requested are deleted. A membership whose group was
		// requested is kept and its group id is recorded, so the loop below creates nothing for
		// that group.
		for (Membership membership: (List<Membership>) query.list()) {
			if (groupIds.contains(membership.getGroup().getId())) {
				existingGroupIds.add(membership.getGroup().getId());
			} else {
				delete(membership);
			}
		}
		
		List<String> addedGroupNames = new ArrayList<>();
		for (Group group: groups) {
			// Set.add returns false when the id is already present, so this one call both skips
			// groups the user already belongs to and records new ones, and a group listed twice
			// gets a single membership. Example: for a user in groups 1 and 4 with groups 1 and 2
			// requested, 4 was deleted above, 1 is skipped here, and 2 is created and its name
			// collected.
			if (existingGroupIds.add(group.getId())) {
				Membership membership = new Membership();
				membership.setUser(user);
				membership.setGroup(group);
				save(membership);
				addedGroupNames.add(group.getName());
			}
		}
		
		// One mail covers the whole call and lists every group newly joined. Nothing is sent if
		// all the groups were already assigned.
		if (notifyByEmail && !addedGroupNames.isEmpty())
			notify(user, addedGroupNames);
	}

	/**
	 * Makes the given users exactly the members of the group, the same way as the user-side
	 * assign. With notifyByEmail, each newly added user gets a mail.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@SessionAware(transactional=true)
	public void assign(Group group, Collection<User> users, boolean notifyByEmail) {
		Set<Long> userIds = new HashSet<>();
		for (User user: users)
			userIds.add(user.getId());
		
		Query query = getSession().createQuery("from Membership where group=:group");
		query.setParameter("group", group);
		Set<Long> existingUserIds = new HashSet<>();
		for (Membership membership: (List<Membership>) query.list()) {
			if (userIds.contains(membership.getUser().getId())) {
				existingUserIds.add(membership.getUser().getId());
			} else {
				delete(membership);
			}
		}
		
		for (User user: users) {
			if (existingUserIds.add(user.getId())) {
				Membership membership = new Membership();
				membership.setUser(user);
				membership.setGroup(group);
				save(membership);
				// Unlike the user-side assign, each added user gets a separate mail naming just
				// this group.
				if (notifyByEmail) {
					List<String> groupNames = new ArrayList<>();
					groupNames.add(group.getName());
					notify(user, groupNames);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	@SessionAware
	public Collection<Membership> getMemberships(Group group) {
		Query query = getSession().createQuery("from Membership where group=:group");
		query.setParameter("group", group);
		return query.list();
	}

	/**
	 * Mail goes out only when a mail server is set up and the user has an email address. A
	 * failure to send is logged and does not undo the assignment.
	 */
	private void notify(User user, List<String> groupNames) {
		EmailSetting emailSetting = settingManager.getEmailSetting();
		// StringUtils.isBlank also treats a null address as blank, so users without any address
		// are skipped without error.
		if (emailSetting == null || StringUtils.isBlank(user.getEmail()))
			return;
		try {
			// The body is HTML, matching the text/html type passed below; for groups A and B it
			// ends with <ul><li>A</li><li>B</li></ul>.
			String body = "You have been added to below group(s):<ul>";
			for (String groupName: groupNames)
				body += "<li>" + groupName + "</li>";
			body += "</ul>";
			MiscUtils.sendMail(user.getEmail(), null, "Group membership changed", body, 
					new ArrayList<File>(), emailSetting, "text/html");
		} catch (Exception e) {
			logger.error("Error notifying user '" + user.getName() + "' of group membership.", e);
		}
	}
	
}
