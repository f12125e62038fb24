/*
 * Holds per-repository settings for merging a Perforce user's shelved changes into a build: the
 * merge condition, the user's credentials, which change lists to take, when to submit them and
 * when to revert them. The values are plain bean properties edited through the annotated getters.
 * actualShelvedChanges is set at runtime and is left out of XStream serialization.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.scm.perforce.shelvecondition.AlwaysShelve;
import com.welremex.quickbuild.plugin.scm.perforce.shelvecondition.ShelveCondition;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

public class ShelveSupport implements Serializable {


	/**
	 * When shelved changes are reverted in the build workspace; the field below defaults to
	 * reverting before the next build.
	 */
	public enum RevertOption {
		REVERT_BEFORE_NEXT_BUILD,
		REVERT_AFTER_CURRENT_BUILD,
		REVERT_AFTER_CURRNT_BUILD_IF_SUCCESSFUL
	};

	private ShelveCondition shelveCondition = new AlwaysShelve();

	@Editable(name="Merge Condition", order=10, description="This condition determines whether or not to merge with shelved changes for this repository.")
	@NotNull
    public ShelveCondition getShelveCondition() {
        return shelveCondition;
    }

    public void setShelveCondition(ShelveCondition shelveCondition) {
        this.shelveCondition = shelveCondition;
    }

    private String userName;

	private String password;

	/**
	 * Comma-separated change list numbers; when unset, every shelved change of the user is merged,
	 * per the editor description.
	 */
	private String shelvedChanges;

	/**
	 * Script expression that decides submission; the default submits only after a successful
	 * build.
	 */
	private String submitCondition = "build.successful";

    @XStreamOmitField
	private List<String> actualShelvedChanges;

    private RevertOption revertOption = RevertOption.REVERT_BEFORE_NEXT_BUILD;

	@Editable(order=100, description="Specify perforce user whose shelved changes should be merged.")
	@NotEmpty
	@Scriptable
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Editable(order=200, description="Specify password of above perforce user.")
	@NotEmpty
	@Password
	@Scriptable
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Editable(order=300, description="Optionally specify change list numbers of shelved changes to merge with. Multple "
			+ "change list numbers should be separated with comma. If not specified, all shelved changes of above "
			+ "user will be merged.")
	@Scriptable
	public String getShelvedChanges() {
		return shelvedChanges;
	}

	public void setShelvedChanges(String shelvedChanges) {
		this.shelvedChanges = shelvedChanges;
	}

	@Editable(order=400, description="Shelved changes will be submitted by QuickBuild if this condition "
			+ "evaluates to true."
			+ "<br><b>NOTE: </b> Make sure the build client is a stream based client when submitting "
			+ "shelved changes to a stream depot; otherwise Perforce will complain with message "
			+ "&quot;Cannot submit from non-stream client&quot;.")
	@Expressions({"submit if build is successful", "build.successful", "always submit", "true", "do not submit", "false"})
	@Script
	public String getSubmitCondition() {
		return submitCondition;
	}

	public void setSubmitCondition(String submitCondition) {
		this.submitCondition = submitCondition;
	}

	@Editable(order=500, description="Specifies when to revert shelved changes in the build workspace.")
	@NotNull
	public RevertOption getRevertOption() {
		return revertOption;
	}

	public void setRevertOption(RevertOption revertOption) {
		this.revertOption = revertOption;
	}
	
	public List<String> getActualShelvedChanges() {
		return actualShelvedChanges;
	}

	public void setActualShelvedChanges(List<String> actualShelvedChanges) {
		this.actualShelvedChanges = actualShelvedChanges;
	}
	
}
