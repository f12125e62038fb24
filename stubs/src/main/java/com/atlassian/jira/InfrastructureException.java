package com.atlassian.jira;

/*
 * Stand-in for InfrastructureException of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public class InfrastructureException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InfrastructureException(String message, Throwable cause) {
		super(message, cause);
	}
}
