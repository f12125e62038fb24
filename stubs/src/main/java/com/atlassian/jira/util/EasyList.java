package com.atlassian.jira.util;

/*
 * Stand-in for EasyList of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public class EasyList {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static java.util.List build(Object o) {
		java.util.List list = new java.util.ArrayList();
		list.add(o);
		return list;
	}
}
