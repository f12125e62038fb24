/*
 * Stores Token entities with lookup by string value and a delete keyed by a Long onBehalfOf value
 * rather than a Token; Guice defaults to DefaultTokenManager.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.impl.DefaultTokenManager;
import com.welremex.quickbuild.model.Token;

@ImplementedBy(DefaultTokenManager.class)
public interface TokenManager extends EntityManager<Token> {

	TokenManager instance = Quickbuild.getInstance(TokenManager.class);
	
	Token getByValue(String value);
	
	void delete(Long onBehalfOf);
}
