package com.welremex.quickbuild.plugin.report.engine.extensionpoint;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A key-value store shared by the parts taking part in one execution (generating, rendering, 
 * migrating). Subclasses add typed accessors over it.
 */
public class ExecutionContext implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Key of the object the execution works on, e.g. the category being migrated.
	 */
	public static final String CURRENT_BEAN = "execution.context.currentbean";

	private Map<String, Object> contextMap = new HashMap<String, Object>();

	public Object get(String key) {
		return contextMap.get(key);
	}

	public void put(String key, Object value) {
		contextMap.put(key, value);
	}

	/**
	 * The value under the key, which must be present and of the given type.
	 * 
	 * @throws IllegalStateException if the value is missing or of another type
	 */
	public <T> T readAndValidate(String key, Class<T> type) {
		Object value = get(key);
		if (value == null)
			throw new IllegalStateException("No value found in context for key '" + key + "'.");
		if (!type.isInstance(value))
			throw new IllegalStateException("Value of key '" + key + "' is a " + value.getClass().getName() 
					+ ", not a " + type.getName() + ".");
		return type.cast(value);
	}

	public Object getCurrentBean() {
		return get(CURRENT_BEAN);
	}

	public void setCurrentBean(Object bean) {
		put(CURRENT_BEAN, bean);
	}

	public void clear() {
		contextMap.clear();
	}

	public Map<String, Object> getContextMap() {
		return contextMap;
	}

	public void setContextMap(Map<String, Object> contextMap) {
		this.contextMap = contextMap;
	}

}
