/*
 * Contract for building a node's user data string from serializable parameters.
 */
package com.welremex.quickbuild.grid.cloud;

import java.io.Serializable;

public interface UserDataRetriever {
	
	String retrieveUserData(Serializable...params);
	
}
