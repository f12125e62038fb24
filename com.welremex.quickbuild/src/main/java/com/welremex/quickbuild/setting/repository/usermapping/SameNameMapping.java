/*
 * Identity mapping: the committer name is returned unchanged as the user name, as ListMapping does
 * for unlisted committers.
 */
package com.welremex.quickbuild.setting.repository.usermapping;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.repositorysupport.Repository;

@Editable(name="Map to user with the same name", order=10)
public class SameNameMapping implements UserMapping {

	private static final long serialVersionUID = 1L;

	@Override
	public String map(Repository<?> repository, String committer) {
		return committer;
	}

}
