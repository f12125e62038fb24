/*
 * Contract for a serializable yes-or-no test evaluated against a repository.
 */
package com.welremex.quickbuild.setting.repository.condition;

import com.welremex.quickbuild.repositorysupport.Repository;

import java.io.Serializable;

public interface Condition extends Serializable {

	boolean satisfied(Repository<?> repository);

}
