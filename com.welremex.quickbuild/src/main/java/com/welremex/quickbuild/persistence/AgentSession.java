/*
 * Acts as a Hibernate Session on the build agent with no database connection behind it. Lookups by
 * class or entity name plus id are sent to the server service, and the serialized form it returns
 * is deserialized here. HQL queries, collection filters and criteria are wrapped in carrier
 * objects that receive this session and hand back proxies. Lock requests are appended to an
 * in-memory list instead of being applied, and transaction state is a flag in one AgentTransaction
 * per session. Setters for cache mode, flush mode and read-only are accepted and ignored; the
 * remaining operations throw UnsupportedAgentOperationException.
 */
package com.welremex.quickbuild.persistence;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.util.Pair;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Filter;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.IdentifierLoadAccess;
import org.hibernate.LobHelper;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.NaturalIdLoadAccess;
import org.hibernate.Query;
import org.hibernate.ReplicationMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionEventListener;
import org.hibernate.SessionFactory;
import org.hibernate.SharedSessionBuilder;
import org.hibernate.SimpleNaturalIdLoadAccess;
import org.hibernate.Transaction;
import org.hibernate.TypeHelper;
import org.hibernate.UnknownProfileException;
import org.hibernate.internal.util.SerializationHelper;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;
import org.hibernate.procedure.ProcedureCall;
import org.hibernate.stat.SessionStatistics;
import org.hibernate.type.Type;

/**
 * A stateful session to be used by agent during build execution. Entity lookups are 
 * delegated to the server; most other operations are not supported.
 */
@SuppressWarnings("deprecation")
public class AgentSession implements Session {

	private static final long serialVersionUID = 1L;
	
	/**
	 * One instance per session, returned by both beginTransaction and getTransaction. There is no
	 * nesting, so beginning an already active transaction only sets the same flag again.
	 */
	private Transaction transaction = new AgentTransaction();
	
	/**
	 * Filled only by LockRequestImpl.lock(Object) and exposed through getLockedObjects. Entries
	 * stay in call order, duplicates are kept, and nothing in this class ever removes them.
	 */
	private List<Pair<Object, LockOptions>> lockedObjects = new ArrayList<Pair<Object, LockOptions>>();

	public Query createSQLQuery(String sql, String returnAlias, Class returnClass) {
		throw new UnsupportedAgentOperationException();
	}

	public Query createSQLQuery(String sql, String[] returnAliases, Class[] returnClasses) {
		throw new UnsupportedAgentOperationException();
	}

	public int delete(String query) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public int delete(String query, Object value, Type type) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public int delete(String query, Object[] values, Type[] types) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public Collection filter(Object collection, String filter) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public Collection filter(Object collection, String filter, Object value, Type type)
			throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public Collection filter(Object collection, String filter, Object[] values, Type[] types)
			throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public List find(String query) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public List find(String query, Object value, Type type) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public List find(String query, Object[] values, Type[] types) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public Iterator iterate(String query) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public Iterator iterate(String query, Object value, Type type) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public Iterator iterate(String query, Object[] values, Type[] types) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public void save(Object object, Serializable id) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public void save(String entityName, Object object, Serializable id) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public Object saveOrUpdateCopy(Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public Object saveOrUpdateCopy(Object object, Serializable id) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public Object saveOrUpdateCopy(String entityName, Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public Object saveOrUpdateCopy(String entityName, Object object, Serializable id)
			throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public void update(Object object, Serializable id) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public void update(String entityName, Object object, Serializable id) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Transaction beginTransaction() throws HibernateException {
		// Sets the flag before returning, so the transaction handed back is already active. Two
		// calls in a row return the same object, not two transactions.
		transaction.begin();
		return transaction;
	}

	@Override
	public void cancelQuery() throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedAgentOperationException();
	}

	/**
	 * Returns a null Connection and changes no state, so isOpen and isConnected still report true
	 * after this call.
	 */
	@Override
	public Connection close() throws HibernateException {
		// does nothing as there is no true session to close
		return null;
	}

	public Connection connection() throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public boolean contains(Object object) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Criteria createCriteria(Class persistentClass) {
		// A fresh carrier is built for every call and given this session and the persistent class.
		// The Criteria returned is the proxy that carrier creates, so calls on it go through the
		// carrier and not through a Hibernate criteria implementation.
		AgentCriteriaCarrier carrier = new AgentCriteriaCarrier(this, persistentClass);
		return carrier.createCriteriaProxy();
	}

	@Override
	public Criteria createCriteria(String entityName) {
		// Same as the class-based form, but the entity is identified by name.
		AgentCriteriaCarrier carrier = new AgentCriteriaCarrier(this, entityName);
		return carrier.createCriteriaProxy();
	}

	@Override
	public Criteria createCriteria(Class persistentClass, String alias) {
		// The alias is passed to the carrier unchanged, alongside the class.
		AgentCriteriaCarrier carrier = new AgentCriteriaCarrier(this, persistentClass, alias);
		return carrier.createCriteriaProxy();
	}

	@Override
	public Criteria createCriteria(String entityName, String alias) {
		// Entity name and alias are both passed to the carrier unchanged.
		AgentCriteriaCarrier carrier = new AgentCriteriaCarrier(this, entityName, alias);
		return carrier.createCriteriaProxy();
	}

	@Override
	public Query createFilter(Object collection, String queryString) throws HibernateException {
		// This is the working way to filter a collection on the agent: the filter(...) overloads
		// above throw, while this path hands the collection and query string to a query carrier
		// and returns its proxy.
		AgentQueryCarrier carrier = new AgentQueryCarrier(this, collection, queryString);
		return carrier.createQueryProxy();
	}

	@Override
	public Query createQuery(String queryString) throws HibernateException {
		// Uses the same carrier type as createFilter, only without a collection, so HQL works on
		// the agent while createSQLQuery below does not.
		return new AgentQueryCarrier(this, queryString).createQueryProxy();
	}

	@Override
	public SQLQuery createSQLQuery(String queryString) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void delete(Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void delete(String entityName, Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void disableFilter(String filterName) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Connection disconnect() throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Filter enableFilter(String filterName) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void evict(Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void flush() throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Object get(Class clazz, Serializable id) throws HibernateException {
		// Forwards the class and id to the server service and deserializes what comes back. Every
		// call builds a new object, so two gets for the same id return distinct instances, and no
		// cache is kept in this session.
		return SerializationHelper.deserialize(Quickbuild.getServerService().get(clazz, id));
	}

	@Override
	public Object get(String entityName, Serializable id) throws HibernateException {
		return SerializationHelper.deserialize(Quickbuild.getServerService().get(entityName, id));
	}

	@Override
	public Object get(Class clazz, Serializable id, LockMode lockMode) throws HibernateException {
		// The LockMode forms of get and load throw, while the LockOptions forms further down are
		// forwarded to the server. Callers that need a lock must pass LockOptions.
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Object get(String entityName, Serializable id, LockMode lockMode)
			throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public CacheMode getCacheMode() {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public LockMode getCurrentLockMode(Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Filter getEnabledFilter(String filterName) {
		throw new UnsupportedAgentOperationException();
	}

	public EntityMode getEntityMode() {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public String getEntityName(Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public FlushMode getFlushMode() {
		// Throws even though setFlushMode accepts values silently, so a flush mode that was set
		// can never be read back.
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Serializable getIdentifier(Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Query getNamedQuery(String queryName) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public Session getSession(EntityMode entityMode) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public SessionFactory getSessionFactory() {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public SessionStatistics getStatistics() {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Transaction getTransaction() {
		// Returns the shared transaction without starting it; isActive stays false until
		// beginTransaction is called.
		return transaction;
	}

	@Override
	public boolean isConnected() {
		// Always true, even after close(), because no connection exists to lose.
		return true;
	}

	@Override
	public boolean isDirty() throws HibernateException {
		// Always false: this session records no pending changes, and save, update, delete and the
		// other write methods throw.
		return false;
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object load(Class theClass, Serializable id) throws HibernateException {
		// Calls the server service's load rather than its get, so whatever differs between the two
		// for an unknown id is decided on the server side.
		return SerializationHelper.deserialize(Quickbuild.getServerService().load(theClass, id));
	}

	@Override
	public Object load(String entityName, Serializable id) throws HibernateException {
		return SerializationHelper.deserialize(Quickbuild.getServerService().load(entityName, id));
	}

	@Override
	public void load(Object object, Serializable id) throws HibernateException {
		// Throws java.lang.UnsupportedOperationException instead of
		// UnsupportedAgentOperationException, which matters to code that catches by exception
		// type.
		throw new UnsupportedOperationException();
	}

	@Override
	public Object load(Class theClass, Serializable id, LockMode lockMode) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Object load(String entityName, Serializable id, LockMode lockMode)
			throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void lock(Object object, LockMode lockMode) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void lock(String entityName, Object object, LockMode lockMode) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Object merge(Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Object merge(String entityName, Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void persist(Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void persist(String entityName, Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	public void reconnect() throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void reconnect(Connection connection) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void refresh(Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void refresh(Object object, LockMode lockMode) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void replicate(Object object, ReplicationMode replicationMode) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void replicate(String entityName, Object object, ReplicationMode replicationMode)
			throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Serializable save(Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Serializable save(String entityName, Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void saveOrUpdate(Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void saveOrUpdate(String entityName, Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	/**
	 * Accepts and discards the value; getCacheMode throws.
	 */
	@Override
	public void setCacheMode(CacheMode cacheMode) {
	}

	@Override
	public void setFlushMode(FlushMode flushMode) {
	}

	/**
	 * Ignored; isReadOnly throws, so the flag cannot be queried.
	 */
	@Override
	public void setReadOnly(Object entity, boolean readOnly) {
	}

	@Override
	public void update(Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void update(String entityName, Object object) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	/**
	 * Returns the live list, not a copy. Callers see later lock(Object) calls and can change the
	 * list themselves.
	 */
	public List<Pair<Object, LockOptions>> getLockedObjects() {
		return lockedObjects;
	}

	@Override
	public boolean isDefaultReadOnly() {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void setDefaultReadOnly(boolean readOnly) {
		throw new UnsupportedAgentOperationException();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object load(Class theClass, Serializable id, LockOptions lockOptions)
			throws HibernateException {
		// The LockOptions go to the server together with the class and id; the agent applies no
		// lock locally.
		return SerializationHelper.deserialize(Quickbuild.getServerService().load(theClass, id, lockOptions));
	}

	@Override
	public Object load(String entityName, Serializable id, LockOptions lockOptions)
			throws HibernateException {
		return SerializationHelper.deserialize(Quickbuild.getServerService().load(entityName, id, lockOptions));
	}

	@Override
	public LockRequest buildLockRequest(LockOptions lockOptions) {
		// Each request takes its own copy of the given options. Its lock(Object) records the
		// object in lockedObjects and locks nothing.
		return new LockRequestImpl(lockOptions);
	}

	@Override
	public void refresh(Object object, LockOptions lockOptions) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public Object get(Class clazz, Serializable id, LockOptions lockOptions)
			throws HibernateException {
		// Same as the load above, but goes through the server service's get.
		return SerializationHelper.deserialize(Quickbuild.getServerService().get(clazz, id, lockOptions));
	}

	@Override
	public Object get(String entityName, Serializable id, LockOptions lockOptions)
			throws HibernateException {
		return SerializationHelper.deserialize(Quickbuild.getServerService().get(entityName, id, lockOptions));
	}

	@Override
	public boolean isReadOnly(Object entityOrProxy) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void doWork(Work work) throws HibernateException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public boolean isFetchProfileEnabled(String name) throws UnknownProfileException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void enableFetchProfile(String name) throws UnknownProfileException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void disableFetchProfile(String name) throws UnknownProfileException {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public TypeHelper getTypeHelper() {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public LobHelper getLobHelper() {
		throw new UnsupportedAgentOperationException();
	}
	
	/**
	 * Records locked objects in the owning session instead of locking them directly.
	 */
	private class LockRequestImpl implements LockRequest {

		/**
		 * A private instance, so the setters below change only this request and never the
		 * LockOptions the caller passed in.
		 */
		private final LockOptions lockOptions = new LockOptions();

		private LockRequestImpl(LockOptions lo) {
			// LockOptions.copy takes the source first and the destination second, so the caller's
			// settings are copied into this request's own instance.
			LockOptions.copy( lo, lockOptions);
		}

		@Override
		public LockMode getLockMode() {
			return lockOptions.getLockMode();
		}

		@Override
		public LockRequest setLockMode(LockMode lockMode) {
			// Mutates the shared options and returns this, so calls can be chained before lock.
			lockOptions.setLockMode( lockMode );
			return this;
		}

		@Override
		public int getTimeOut() {
			return lockOptions.getTimeOut();
		}

		@Override
		public LockRequest setTimeOut(int timeout) {
			lockOptions.setTimeOut( timeout );
			return this;
		}

		@Override
		public boolean getScope() {
			return lockOptions.getScope();
		}

		@Override
		public LockRequest setScope(boolean scope) {
			lockOptions.setScope( scope );
			return this;
		}

		@Override
		public void lock(String entityName, Object object) throws HibernateException {
			// Only the object form of lock is recorded; the entity-name form throws.
			throw new UnsupportedAgentOperationException();
		}

		@Override
		public void lock(Object object) throws HibernateException {
			// Every pair from one request holds the same LockOptions instance. For example, with
			// mode UPGRADE, calling lock(a), then setLockMode(READ), then lock(b) leaves both
			// recorded pairs reporting READ.
			lockedObjects.add(new Pair<Object, LockOptions>(object, lockOptions));
		}
		
	}

	@Override
	public ProcedureCall createStoredProcedureCall(String procedureName) {
		// None of the stored procedure entry points are available on the agent; all of them throw.
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public ProcedureCall createStoredProcedureCall(String procedureName, 
			Class... resultClasses) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public ProcedureCall createStoredProcedureCall(String procedureName, 
			String... resultSetMappings) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public ProcedureCall getNamedProcedureCall(String name) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public String getTenantIdentifier() {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void addEventListeners(SessionEventListener... listeners) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public IdentifierLoadAccess byId(String entityName) {
		// The byId, byNaturalId and bySimpleNaturalId accessors all throw; lookups go through get
		// or load instead.
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public IdentifierLoadAccess byId(Class entityClass) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public NaturalIdLoadAccess byNaturalId(String entityName) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public NaturalIdLoadAccess byNaturalId(Class entityClass) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public SimpleNaturalIdLoadAccess bySimpleNaturalId(String entityName) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public SimpleNaturalIdLoadAccess bySimpleNaturalId(Class entityClass) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public <T> T doReturningWork(ReturningWork<T> work) throws HibernateException {
		// Throws like doWork, because this session has no Connection to offer (connection() throws
		// as well).
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void refresh(String entityName, Object object) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public void refresh(String entityName, Object object, LockOptions lockOptions) {
		throw new UnsupportedAgentOperationException();
	}

	@Override
	public SharedSessionBuilder sessionWithOptions() {
		// Throws, so no child session can be derived from this one.
		throw new UnsupportedAgentOperationException();
	}

}
