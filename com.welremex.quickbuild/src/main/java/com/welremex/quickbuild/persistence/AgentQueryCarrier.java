/*
 * Records calls made on a Hibernate Query proxy so that an HQL query or a collection filter can be
 * serialized and rebuilt against a live Session. Setter calls are stored in methodCalls, and list,
 * uniqueResult and executeUpdate send the serialized carrier to the server service. assembleQuery
 * acquires the agent session's locks, creates the query and replays the setters in order.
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

import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.internal.util.SerializationHelper;

@SuppressWarnings("rawtypes")
public class AgentQueryCarrier implements InvocationHandler, Serializable {

	private static final long serialVersionUID = 1L;
	
	private AgentSession agentSession;
	
	/**
	 * When non-null, the query string runs as a filter over this collection instead of as a plain
	 * query. The collection is serialized along with the carrier.
	 */
	private Object collection;
	
	private final String queryString;
	
	private List<MethodCall> methodCalls = new ArrayList<>();
	
	public AgentQueryCarrier(AgentSession agentSession, String queryString) {
		this.agentSession = agentSession;
		this.queryString = queryString;
	}
	
	public AgentQueryCarrier(AgentSession agentSession, Object collection, String queryString) {
		this.agentSession = agentSession;
		this.collection = collection;
		this.queryString = queryString;
	}

	public Query createQueryProxy() {
		return (Query) Proxy.newProxyInstance(Query.class.getClassLoader(),
				new Class[] { Query.class }, this);
	} 
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Only set-prefixed calls are recorded. Because the set check runs first, any other name,
		// including Object methods, must match one of the terminal names or it is rejected.
		if (method.getName().startsWith("set")) {
			methodCalls.add(new MethodCall(method.getName(), method.getParameterTypes(), args));
			return proxy;
		} else if (method.getName().equals("list")) {
			return SerializationHelper.deserialize(
					Quickbuild.getServerService().queryList(SerializationHelper.serialize(this)));
		} else if (method.getName().equals("executeUpdate")) { 
			// Unlike list and uniqueResult, the reply from executeUpdate is returned without
			// deserialization.
			return Quickbuild.getServerService().executeUpdate(SerializationHelper.serialize(this));
		} else if (method.getName().equals("uniqueResult")) { 
			return SerializationHelper.deserialize(
					Quickbuild.getServerService().queryUniqueResult(SerializationHelper.serialize(this)));
		} else {
			throw new UnsupportedAgentOperationException();
		}
	}

	@SuppressWarnings({ "unchecked"})
	public Query assembleQuery(Session session) {
		for (Pair<Object, LockOptions> each: agentSession.getLockedObjects()) 
			session.buildLockRequest(each.getSecond()).lock(each.getFirst());
		
		Query query;
		if (collection != null)
			query = session.createFilter(collection, queryString);
		else
			query = session.createQuery(queryString);
		
		for (MethodCall methodCall: methodCalls) {
			try {
				Method method = query.getClass().getMethod(methodCall.getMethodName(), methodCall.getParamTypes());
				// The return value is ignored because setters act on query itself. Lookup uses the
				// exact declared parameter types; for example, setParameter(String, Object) is
				// found only with those two types.
				method.invoke(query, methodCall.getParamValues());
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
		
		return query;
	}
	
	/**
	 * Holds one call's name, the interface method's declared parameter types and the arguments,
	 * which is enough to find and invoke the same method by reflection.
	 */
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
