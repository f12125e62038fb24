/*
 * Saves and deletes tokens and keeps the cache manager in step: save and delete each register a
 * transaction callback that hands the token, or its id, to the cache only after a successful
 * commit. Deleting by id looks the token up first, and getByValue finds a token by its value.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.TokenManager;
import com.welremex.quickbuild.model.Token;

import javax.inject.Inject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.hibernate.Query;

@Singleton
public class DefaultTokenManager extends AbstractEntityManager<Token> implements TokenManager {

	@Inject
	private CacheManager cacheManager;
	
	@Override
	@SessionAware(transactional=true)
	public void save(final Token token) {
		super.save(token);
		// The cache follows only committed tokens.
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.tokenSaved(token);
			}
			
		});
	}

	@Override
	@SessionAware(transactional=true)
	public void delete(final Token token) {
		super.delete(token);
		getSession().getTransaction().registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				// A rolled-back deletion leaves the token in the cache.
				if (status == Status.STATUS_COMMITTED) 
					cacheManager.tokenRemoved(token.getId());
			}
			
		});
	}

	/**
	 * Deletes the token with specified id. Nothing happens if it no longer exists.
	 */
	@Override
	@SessionAware(transactional=true)
	public void delete(Long tokenId) {
		// Goes through delete(Token) so the cache also drops the token after commit.
		Token token = get(tokenId);
		if (token != null)
			delete(token);
	}

	@Override
	@SessionAware
	public Token getByValue(String value) {
		// Null when no token has this value; more than one match would make uniqueResult throw.
		Query query = getSession().createQuery("from Token where value=:value");
		query.setParameter("value", value);
		return (Token) query.uniqueResult();
	}

}
