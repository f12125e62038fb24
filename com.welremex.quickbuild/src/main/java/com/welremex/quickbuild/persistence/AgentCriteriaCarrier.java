/*
 * Records calls made on a Hibernate Criteria proxy so that a criteria query can be serialized and
 * rebuilt against a live Session. createCriteriaProxy hands out a proxy whose builder calls are
 * stored in methodCalls. A call to list or uniqueResult serializes the whole carrier, passes it to
 * the server service and deserializes the reply. assembleCriteria takes a carrier and a Session,
 * acquires the agent session's locks, creates the real Criteria and replays the recorded calls in
 * order.
 */
package com.welremex.quickbuild.persistence;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.Pair;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.internal.util.SerializationHelper;

@SuppressWarnings("rawtypes")
public class AgentCriteriaCarrier implements InvocationHandler, Serializable {

	private static final long serialVersionUID = 1L;
	
	private AgentSession agentSession;
	
	private final Class<?> entityClass;
	
	private final String entityName;
	
	private final String alias;
	
	/**
	 * Builder calls are kept in the order they were made and are serialized with the carrier, so
	 * every recorded argument must be Serializable.
	 */
	private List<MethodCall> methodCalls = new ArrayList<>();
	
	/**
	 * Each constructor sets exactly one of entityClass and entityName, and assembleCriteria picks
	 * the createCriteria overload by checking entityClass first.
	 */
	public AgentCriteriaCarrier(AgentSession agentSession, Class<?> entityClass) {
		this.agentSession = agentSession;
		this.entityClass = entityClass;
		entityName = null;
		alias = null;
	}

	public AgentCriteriaCarrier(AgentSession agentSession, String entityName) {
		this.agentSession = agentSession;
		this.entityName = entityName;
		entityClass = null;
		alias = null;
	}

	public AgentCriteriaCarrier(AgentSession agentSession, Class<?> entityClass, String alias) {
		this.agentSession = agentSession;
		this.entityClass = entityClass;
		this.alias = alias;
		entityName = null;
	}

	public AgentCriteriaCarrier(AgentSession agentSession, String entityName, String alias) {
		this.agentSession = agentSession;
		this.entityName = entityName;
		this.alias = alias;
		entityClass = null;
	}

	public Criteria createCriteriaProxy() {
		return (Criteria) Proxy.newProxyInstance(Criteria.class.getClassLoader(),
				new Class[] { Criteria.class }, this);
	} 
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Object methods such as toString and equals also arrive here and fall through to the
		// unsupported branch.
		if (method.getName().equals("list")) {
			return SerializationHelper.deserialize(
					Quickbuild.getServerService().criteriaList(SerializationHelper.serialize(this)));
		} else if (method.getName().equals("uniqueResult")) { 
			return SerializationHelper.deserialize(
					Quickbuild.getServerService().criteriaUniqueResult(SerializationHelper.serialize(this)));
		} else if (method.getName().startsWith("set") || method.getName().startsWith("add") 
				|| method.getName().startsWith("create")) {
			// Returning the proxy, even for createCriteria or createAlias, lets callers chain
			// calls. All such calls go into one flat list and are told apart only on replay. The
			// proxy passes null args for no-argument methods, and null is stored as is.
			methodCalls.add(new MethodCall(method.getName(), method.getParameterTypes(), args));
			return proxy;
		} else {
			throw new UnsupportedAgentOperationException();
		}
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	public Criteria assembleCriteria(Session session) {
		// Locks recorded on the agent session are acquired in this session before the criteria is
		// built.
		for (Pair<Object, LockOptions> each: agentSession.getLockedObjects()) 
			session.buildLockRequest(each.getSecond()).lock(each.getFirst());
		
		Criteria criteria;
		if (alias != null) {
			if (entityClass != null)
				criteria = session.createCriteria(entityClass, alias);
			else
				criteria = session.createCriteria(entityName, alias);
		} else { 
			if (entityClass != null)
				criteria = session.createCriteria(entityClass);
			else
				criteria = session.createCriteria(entityName);
		}
		
		for (MethodCall methodCall: methodCalls) {
			try {
				Method method = criteria.getClass().getMethod(methodCall.getMethodName(), methodCall.getParamTypes());
				// The result replaces criteria, so after a recorded createCriteria call the later
				// calls apply to the sub-criteria, not the root. A missing method, or a failure
				// inside the call, is rethrown unchecked.
				criteria = (Criteria) method.invoke(criteria, methodCall.getParamValues());
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
		
		return criteria;
	}

	private static class MethodCall implements Serializable {

		private static final long serialVersionUID = 1L;

		private String methodName;
		
		private Class<?>[] paramTypes;
		
		private Object[] paramValues;

		public String getMethodName() {
			return methodName;
		}

		public void setMethodName(String methodName) {
			this.methodName = methodName;
		}

		public Class<?>[] getParamTypes() {
			return paramTypes;
		}

		public void setParamTypes(Class<?>[] paramTypes) {
			this.paramTypes = paramTypes;
		}

		public Object[] getParamValues() {
			return paramValues;
		}

		public void setParamValues(Object[] paramValues) {
			this.paramValues = paramValues;
		}

		public MethodCall(String methodName, Class<?>[] paramTypes, Object[] paramValues) {
			this.methodName = methodName;
			this.paramTypes = paramTypes;
			this.paramValues = paramValues;
		}
	}

}
