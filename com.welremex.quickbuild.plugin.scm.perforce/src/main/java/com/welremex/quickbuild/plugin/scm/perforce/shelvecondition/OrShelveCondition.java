/*
 * Combines two or more nested shelve criteria with logical OR: satisfied checks each criterion's
 * condition in list order and returns true at the first one that holds.
 */
package com.welremex.quickbuild.plugin.scm.perforce.shelvecondition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.repositorysupport.Repository;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="If one of specified criterias is satisfied", order=70)
public class OrShelveCondition implements ShelveCondition {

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
			if (each.getCriteria().satisfied(repository))
				return true;
		}
		// Reached only when no criterion held; this includes an empty list, which yields false.
		return false;
	}

}
