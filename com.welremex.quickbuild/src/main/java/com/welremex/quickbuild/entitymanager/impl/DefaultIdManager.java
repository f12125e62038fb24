package com.welremex.quickbuild.entitymanager.impl;

import com.google.inject.Singleton;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.IdManager;
import com.welremex.quickbuild.model.Id;

import org.hibernate.criterion.Restrictions;

@Singleton
public class DefaultIdManager extends AbstractEntityManager<Id> implements IdManager {

	@Override
	@SessionAware
	public Id get(String name) {
		return (Id) getSession().createCriteria(Id.class).add(Restrictions.eq("name", name)).uniqueResult();
	}

	/**
	 * Returns the number assigned to specified key, assigning a new one when the key is seen for
	 * the first time. The lock is held until the new row is committed, so two threads asking for
	 * the same new key do not both create a row for it.
	 */
	@Override
	public Long getId(String name) {
		synchronized (this) {
			return getOrCreateId(name);
		}
	}
	
	/**
	 * Not private, so that the session interceptor applies when getId calls it.
	 */
	@SessionAware(transactional=true)
	protected Long getOrCreateId(String name) {
		Id id = get(name);
		if (id == null) {
			id = new Id();
			id.setName(name);
			save(id);
		}
		return id.getId();
	}

}
