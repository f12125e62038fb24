package com.opensymphony.module.propertyset.memory;

/*
 * Stand-in for the in-memory property set of the OpenSymphony PropertySet library as the JIRA
 * host offers it to the JIRA add-on; the host cannot be had here. Keeps typed values in
 * memory, in insertion order.
 */
public class MemoryPropertySet implements com.opensymphony.module.propertyset.PropertySet {

	private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<String, Object>();

	@Override
	public synchronized int getInt(String key) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	@Override
	public synchronized void setInt(String key, int value) {
		values.put(key, value);
	}

	@Override
	public synchronized long getLong(String key) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	@Override
	public synchronized void setLong(String key, long value) {
		values.put(key, value);
	}

	@Override
	public synchronized String getText(String key) {
		Object value = values.get(key);
		return value instanceof String ? (String) value : null;
	}

	@Override
	public synchronized void setText(String key, String value) {
		values.put(key, value);
	}

	@Override
	public synchronized java.util.Collection<String> getKeys() {
		return new java.util.ArrayList<String>(values.keySet());
	}

	@Override
	public synchronized java.util.Collection<String> getKeys(String prefix) {
		java.util.List<String> keys = new java.util.ArrayList<String>();
		for (String each: values.keySet()) {
			if (prefix == null || each.startsWith(prefix))
				keys.add(each);
		}
		return keys;
	}

	@Override
	public synchronized void remove(String key) {
		values.remove(key);
	}
}
