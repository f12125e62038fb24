/*
 * Build step that writes the changes of a chosen repository to the server at most once per build,
 * even when that repository was not used for checkout. run reads the build from Context, so it
 * must run inside a build context.
 */
package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.stepsupport.RepositoryStep;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Record Changes", order=1000, category="Repository", description="This step can be used to "
		+ "record changes of specified repository even if it is not used for checkout.")
@ScriptApi("Record changes of specified repository.")
public class RecordChangesStep extends RepositoryStep {

	private static final long serialVersionUID = 1L;

	/**
	 * Overridden only to attach editing, choice, validation and script annotations; the value
	 * comes unchanged from the superclass.
	 */
	@Override
	@Editable(name="Repository", order=500)
	@ChoiceProvider("getAvailableRepositoryNames")
	@NotEmpty
	@ScriptApi("Get name of the repository to record chanages.")
	public String getRepositoryName() {
		return super.getRepositoryName();
	}

	@Override
	public void run() {
		Build build = Context.getBuild();
		
		Repository<?> repository = getRepository();
		// Changes are written only when they have not been recorded yet and the configuration
		// enables SCM change recording. Afterwards both recording flags are set to true and the
		// repository is marked dirty, so a later run of this step skips the write.
		if (!repository.isChangesRecorded() && build.getConfiguration().isRecordSCMChanges()) {
			Quickbuild.getServerService().writeChanges(build.getId(), 
					repository.getName(), 
					repository.getChanges());
			repository.setChangesRecorded(true);
			repository.setRecordChanges(true);
			repository.setDirty(true);
		}
	}

}
