/*
 * Provides agent code with a SessionFactory whose only working parts are opening sessions and
 * tracking a closed flag. Every openSession() call creates a new AgentSession, which has its own
 * transaction and lock list. Cache eviction, metadata, statistics, stateless sessions and builder
 * methods all throw UnsupportedAgentOperationException.
 */
package com.welremex.quickbuild.persistence;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.Reference;

import org.hibernate.Cache;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Session;
import org.hibernate.SessionBuilder;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.StatelessSessionBuilder;
import org.hibernate.TypeHelper;
import org.hibernate.engine.spi.FilterDefinition;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metadata.CollectionMetadata;
import org.hibernate.stat.Statistics;

public class AgentSessionFactory implements SessionFactory {
	
	/**
	 * Written only by close and read only by isClosed. No other method checks it, so openSession
	 * still returns sessions after close.
	 */
	private boolean closed = false;

	@Override
	public void close() throws HibernateException {
		// Calling this repeatedly is harmless, and sessions already opened are not closed.
		closed = true;
	}

	@Override
	public void evict(Class persistentClass) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void evict(Class persistentClass, Serializable id) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void evictCollection(String roleName) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void evictCollection(String roleName, Serializable id) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void evictEntity(String entityName) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void evictEntity(String entityName, Serializable id) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void evictQueries() throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void evictQueries(String cacheRegion) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Map getAllClassMetadata() throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Map getAllCollectionMetadata() throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public ClassMetadata getClassMetadata(Class persistentClass) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public ClassMetadata getClassMetadata(String entityName) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public CollectionMetadata getCollectionMetadata(String roleName) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	/**
	 * There is no notion of a current session here; code must call openSession and keep the
	 * result.
	 */
	@Override
	public Session getCurrentSession() throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Set getDefinedFilterNames() {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Statistics getStatistics() {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public Session openSession() throws HibernateException {
		// Returns a new session on every call; the factory keeps no reference to it, so closing
		// the factory does not affect sessions already opened.
		return new AgentSession();
	}

	/**
	 * This overload and the other Connection and Interceptor overloads of openSession throw; only
	 * the no-argument form works.
	 */
	public Session openSession(Connection connection) {
		throw new UnsupportedAgentOperationException();
	}

	public Session openSession(Interceptor interceptor) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public Session openSession(Connection connection, Interceptor interceptor) {
		throw new UnsupportedAgentOperationException();
	}

	/**
	 * Stateless sessions are not offered, with or without a Connection.
	 */
	@Override
	public StatelessSession openStatelessSession() {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public StatelessSession openStatelessSession(Connection connection) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Reference getReference() throws NamingException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Cache getCache() {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public boolean containsFetchProfileDefinition(String name) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public TypeHelper getTypeHelper() {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public FilterDefinition getFilterDefinition(String filterName) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public SessionFactoryOptions getSessionFactoryOptions() {
		throw new UnsupportedAgentOperationException();
	}

	/**
	 * Both builder entry points throw, so sessions cannot be customized.
	 */
	@Override
	public SessionBuilder withOptions() {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public StatelessSessionBuilder withStatelessOptions() {
		throw new UnsupportedAgentOperationException();
	}

}
