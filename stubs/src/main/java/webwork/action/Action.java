package webwork.action;

/*
 * Stand-in for Action of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public interface Action {

	String SUCCESS = "success";

	String ERROR = "error";

	String INPUT = "input";

	String NONE = "none";

	String execute() throws Exception;
}
