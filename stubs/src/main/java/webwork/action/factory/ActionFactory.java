package webwork.action.factory;

/*
 * Stand-in for ActionFactory of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public class ActionFactory {

	private static final ActionFactory instance = new ActionFactory();

	public static ActionFactory getActionFactory() {
		return instance;
	}

	/** A new instance of the action class of that name. */
	public webwork.action.Action getActionImpl(String name) throws Exception {
		return (webwork.action.Action) Class.forName(name).newInstance();
	}
}
