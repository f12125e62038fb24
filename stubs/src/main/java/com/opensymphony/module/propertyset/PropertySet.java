package com.opensymphony.module.propertyset;

/*
 * Stand-in for PropertySet of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public interface PropertySet {

	/** 0 when the key is not set. */
	int getInt(String key);

	void setInt(String key, int value);

	/** 0 when the key is not set. */
	long getLong(String key);

	void setLong(String key, long value);

	/** null when the key is not set. */
	String getText(String key);

	void setText(String key, String value);

	@SuppressWarnings("rawtypes")
	java.util.Collection getKeys();

	/** Keys starting with the prefix. */
	@SuppressWarnings("rawtypes")
	java.util.Collection getKeys(String prefix);

	void remove(String key);
}
