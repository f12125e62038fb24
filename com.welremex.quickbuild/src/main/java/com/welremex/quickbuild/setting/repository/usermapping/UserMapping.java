/*
 * Turns an SCM committer name into a QuickBuild user name for a repository.
 */
package com.welremex.quickbuild.setting.repository.usermapping;

import com.welremex.quickbuild.repositorysupport.Repository;

import java.io.Serializable;

public interface UserMapping extends Serializable {
	
	String map(Repository<?> repository, String committer);

}
