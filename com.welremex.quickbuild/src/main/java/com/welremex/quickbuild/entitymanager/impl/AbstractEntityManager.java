/*
 * Provides generic Hibernate-backed load, get, save, delete, search and count operations for a
 * single entity type, which the constructor finds by reflection from the subclass's generic
 * superclass. Every operation obtains its Session through getSession, which reads the session
 * bound by SessionInterceptor and fails if none is bound, so these methods must run where such a
 * session exists. search, searchIds and the count methods delegate to protected generic helpers.
 * The helpers turn a SearchCriteria's criterions and orders into a Hibernate Criteria, and
 * subclasses may call them for other entity types too.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.EntityManager;
import com.welremex.quickbuild.model.AbstractEntity;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.persistence.SessionInterceptor;
import com.welremex.quickbuild.persistence.SessionManager;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEntityManager<T extends AbstractEntity> implements EntityManager<T> {

	private static final Logger logger = LoggerFactory.getLogger(AbstractEntityManager.class);

	/**
	 * Set once in the constructor and then used as the entity type for every load, get, search and
	 * count in this class.
	 */
	private Class<T> entityClass;

	/**
	 * Walks up from the runtime class until it finds a superclass declared as
	 * AbstractEntityManager<X>, and takes X as the entity class. For example, DefaultAlarmManager
	 * extends AbstractEntityManager<Alarm>, so the first step yields Alarm, and a subclass of
	 * DefaultAlarmManager needs one more step. If the chain runs out without a parameterized
	 * AbstractEntityManager, a RuntimeException is thrown.
	 */
	@SuppressWarnings("unchecked")
	public AbstractEntityManager() {
		Class<?> clazz = getClass();
		do {
			Type type = clazz.getGenericSuperclass();
			if (type != null && type instanceof ParameterizedType) {
				ParameterizedType genericSuperClass = (ParameterizedType) type;
				if (genericSuperClass.getRawType() == AbstractEntityManager.class) {
					entityClass = (Class<T>) (genericSuperClass.getActualTypeArguments()[0]);
					return;
				} else {
					clazz = clazz.getSuperclass();
				}
			} else {
				clazz = clazz.getSuperclass();
			}
		} while (clazz != null);
		throw new RuntimeException("Failed to determine actual parameter type.");
	}
	
	@Override
	@SessionAware(transactional=true)
	public void delete(T entity) {
		Session session = getSession();
		session.delete(entity);
	}

	@Override
	@SessionAware
	public T load(Long id) {
		Session session = getSession();
		T entity = (T) session.load(entityClass, id);
		/*
		 * Initialize the loaded proxy when no session is bound by the session manager, 
		 * so the object stays usable once the current session goes away.
		 */
		if (SessionManager.getSession() == null)
			Hibernate.initialize(entity);
		return entity;
	}

	@Override
	@SessionAware
	public T get(Long id) {
		Session session = getSession();
		return (T) session.get(entityClass, id);
	}
	
	@Override
	@SessionAware(transactional=true)
	public void save(final T entity) {
		getSession().saveOrUpdate(entity);
	}

	/**
	 * Throws QuickbuildException rather than returning null, so callers never have to check the
	 * session.
	 */
	protected Session getSession() {
		Session session = SessionInterceptor.getSession();
		if (session == null) {
			throw new QuickbuildException("Session can only be fetched in a transactional execution environment.");
		} else {
			return session;
		}
	}
	
	@Override
	@SessionAware
	public List<T> search(SearchCriteria searchCriteria, int first, int count) {
		// Only logs; the query still runs. A count of 0 means no limit, so getAll (which passes 0)
		// never triggers this warning even when it loads every row.
		if (count > 1000) {
			User user = Context.getUser();
			logger.warn("{} is loading {} entries of {}. Doing this frequently might hurt server performance.", 
					user != null?user.getDisplayName():"Anonymous user", count, entityClass.getName());
		}
		return searchEntities(entityClass, searchCriteria, first, count);
	}

	@Override
	@SessionAware
	public List<Long> searchIds(SearchCriteria searchCriteria, int first, int count) {
		return searchEntityIds(entityClass, searchCriteria, first, count);
	}
	
	@Override
	@SessionAware
	public int count(SearchCriteria searchCriteria) {
		return countEntities(entityClass, searchCriteria);
	}

	@Override
	@SessionAware
	public int count() {
		return countEntities(entityClass, new SearchCriteria());
	}

	@Override
	@SessionAware
	public List<T> getAll(Order order) {
		SearchCriteria searchCriteria = new SearchCriteria();
		if (order != null)
			searchCriteria.setOrders(new Order[]{order});
		// first 0 with count 0 applies no paging, so every matching entity is returned in the
		// requested order.
		return search(searchCriteria, 0, 0);
	}

	@Override
	@SessionAware
	public List<T> getAll() {
		return getAll(null);
	}
	
	@SessionAware
	protected <T2 extends AbstractEntity> int countEntities(Class<T2> entityType, SearchCriteria searchCriteria) {
		Session session = getSession();
		Criteria criteria = session.createCriteria(entityType);
		// Each criterion is added to the same Criteria, so they are combined with AND; an empty
		// criterions array counts every row.
		for (int i=0; i<searchCriteria.getCriterions().length; i++) 
			criteria.add(searchCriteria.getCriterions()[i]);
		criteria.setProjection(Projections.rowCount());
		// The rowCount projection yields a Long, which is narrowed to int here.
		return ((Long)criteria.uniqueResult()).intValue();
	}

	@SuppressWarnings("unchecked")
	@SessionAware
	protected <T2 extends AbstractEntity> List<T2> searchEntities(Class<T2> entityType, 
			SearchCriteria searchCriteria, int first, int count) {
		Session session = getSession();
		Criteria criteria = session.createCriteria(entityType);
		for (int i=0; i<searchCriteria.getCriterions().length; i++) 
			criteria.add(searchCriteria.getCriterions()[i]);
		for (int i=0; i<searchCriteria.getOrders().length; i++)
			criteria.addOrder(searchCriteria.getOrders()[i]);
		criteria.setFirstResult(first);
		// A count of 0 leaves the result unbounded rather than returning no rows.
		if (count != 0) 
			criteria.setMaxResults(count);
		return (List<T2>) criteria.list();
	}
	
	@SuppressWarnings("unchecked")
	@SessionAware
	protected <T2 extends AbstractEntity> List<Long> searchEntityIds(Class<T2> entityType, 
			SearchCriteria searchCriteria, int first, int count) {
		Session session = getSession();
		Criteria criteria = session.createCriteria(entityType);
		for (int i=0; i<searchCriteria.getCriterions().length; i++) 
			criteria.add(searchCriteria.getCriterions()[i]);
		for (int i=0; i<searchCriteria.getOrders().length; i++)
			criteria.addOrder(searchCriteria.getOrders()[i]);
		criteria.setFirstResult(first);
		if (count != 0) 
			criteria.setMaxResults(count);
		// Projecting the id property makes the query return identifier values instead of entities,
		// in the same order and paging as searchEntities.
		criteria.setProjection(Projections.property("id"));
		return (List<Long>) criteria.list();
	}
	
}
