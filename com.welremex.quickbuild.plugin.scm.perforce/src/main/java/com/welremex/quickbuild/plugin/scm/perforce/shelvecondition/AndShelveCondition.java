/*
 * Combines two or more nested shelve criteria with logical AND: satisfied checks each criterion's
 * condition in list order and stops at the first one that fails.
 */
package com.welremex.quickbuild.plugin.scm.perforce.shelvecondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.repositorysupport.Repository;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="If all specified criterias are satisfied", order=60)
public class AndShelveCondition implements ShelveCondition {

	private static final long serialVersionUID = 1L;

	private List<ShelveConditionCriteria> criterias; 
	
	/**
	 * Size limits validation to between 2 and 100 entries.
	 */
	@Editable
	@Size(min=2, max=100)
	public List<ShelveConditionCriteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<ShelveConditionCriteria> criterias) {
		this.criterias = criterias;
	}

	@Override
	public boolean satisfied(Repository<?> repository) {
		for (ShelveConditionCriteria each: getCriterias()) {
			if (!each.getCriteria().satisfied(repository))
				return false;
		}
		// Reached only when no criterion failed; this includes an empty list, which yields true.
		return true;
	}

}
