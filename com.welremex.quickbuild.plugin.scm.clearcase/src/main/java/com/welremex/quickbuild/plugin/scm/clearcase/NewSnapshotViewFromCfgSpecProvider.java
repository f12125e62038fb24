/*
 * Holds a config spec typed by the user for creating snapshot views and answers the inherited
 * getCfgSpec and getStreamSelector hooks: the spec comes back exactly as stored and the stream
 * selector is always null.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(order = 100, name = "Create View as Necessary from Config Spec")
@ScriptApi("Create new snapshot view as necessary using specified config spec.")
public class NewSnapshotViewFromCfgSpecProvider extends NewSnapshotViewProvider {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Returned unchanged by getCfgSpec and never parsed here, so its load rules are whatever the
	 * user wrote.
	 */
	private String cfgSpec;
	
	public NewSnapshotViewFromCfgSpecProvider(ClearCaseRepository repository) {
		super(repository);
	}

	@Override
	@Editable(name="Config Spec", order=100, description = "Specify the config spec used by QuickBuild "
			+ "to create the snapshot view for a build. If you copy the config spec from your dynamic "
			+ "view, do not forget to add load rules at the end of config spec for each directory you "
			+ "need, for example:<br><b>element * CHECKEDOUT<br>element * /main/LATEST<br>load \\vob1\\dir1<br>load \\vob2\\dir2</b>")
	@Multiline(6)
	@NotEmpty
	@Scriptable
	@ScriptApi("Get the config spec specified by user.")
	public String getCfgSpec() {
		return cfgSpec;
	}

	public void setCfgSpec(String cfgSpec) {
		this.cfgSpec = cfgSpec;
	}

	/**
	 * A hand-written config spec involves no UCM stream, so no selector is given.
	 */
	@Override
	protected String getStreamSelector() {
		return null;
	}

}
