/*
 * Maps SCM committer names to QuickBuild user names through an editable list of committer/user
 * pairs, and falls back to the committer's own name when no entry matches. Choices for an entry's
 * user field come from every user known to UserManager.
 */
package com.welremex.quickbuild.setting.repository.usermapping;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.repositorysupport.Repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Map with a list", order=20)
public class ListMapping implements UserMapping {

	private static final long serialVersionUID = 1L;
	
	private List<Entry> entries;
	
	@Editable(name="Mappings", description="Specify SCM committer to QuickBuild user mapping "
			+ "here. Committer not appearing in this mapping will be mapped to user with "
			+ "the same name.")
	@Size(min=1, max = 10000)
	public List<Entry> getEntries() {
		return entries;
	}

	public void setEntries(List<Entry> entries) {
		this.entries = entries;
	}

	@Override
	public String map(Repository<?> repository, String committer) {
		// Linear scan with exact, case-sensitive equals; if a committer appears twice, the first
		// matching entry wins. Example: with entries bob→robert and alice→al, map(r, "bob") gives
		// "robert" and map(r, "carol") gives "carol".
		for (Entry entry: entries) {
			if (committer.equals(entry.getCommitter()))
				return entry.getUserName();
		}
		return committer;
	}

	public static class Entry implements Serializable, Comparable<Entry> {
		private static final long serialVersionUID = 1L;

		private String committer;
		
		private String userName;

		@Editable(name="SCM Committer", order=10)
		@NotEmpty
		public String getCommitter() {
			return committer;
		}

		public void setCommitter(String committer) {
			this.committer = committer;
		}

		@Editable(name="QuickBuild User", order=20)
		@NotEmpty
		@ChoiceProvider("getAvailableUserNames")
		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		@SuppressWarnings("unused")
		private static List<String> getAvailableUserNames() {
			UserManager userManager = Quickbuild.getInstance(UserManager.class);
			List<String> userNames = new ArrayList<>();
			for (User each: userManager.getAll())
				userNames.add(each.getName());
			return userNames;
		}

		@Override
		public int compareTo(Entry entry) {
			return getCommitter().compareTo(entry.getCommitter());
		}
		
	}
}
