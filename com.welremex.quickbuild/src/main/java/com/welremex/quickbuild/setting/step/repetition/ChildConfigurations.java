/*
 * Produces parameter values from the path names of the current configuration's direct children. It
 * searches for configurations whose parent id is the current configuration's id, sorts them by
 * order and then by name, and returns their path names in that order.
 */
package com.welremex.quickbuild.setting.step.repetition;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

@Editable(name="Paths of all child configurations", order=5)
public class ChildConfigurations implements ParamValues {

	private static final long serialVersionUID = 1L;

	@Override
	public List<String> get(Step step) {
		List<String> values = new ArrayList<>();

		ConfigurationManager configurationManager = Quickbuild.getInstance(ConfigurationManager.class);

		// Matching on parent.id keeps only direct children, not deeper descendants.
		SearchCriteria searchCriteria = new SearchCriteria(new Criterion[]{Restrictions.eq("parent.id", Context.getConfiguration().getId())});
		
		List<Configuration> children = new ArrayList<>();
		// The results are copied into a new ArrayList, which Collections.sort below reorders.
		for (Configuration each: configurationManager.search(searchCriteria, 0, 0))
			children.add(each);
		
		Collections.sort(children, new Comparator<Configuration>() {

			@Override
			public int compare(Configuration o1, Configuration o2) {
				// Lower order sorts first; e.g. orders 2 and 5 give -3, so the order-2 child comes
				// first. Equal orders fall back to comparing names.
				if (o1.getOrder() != o2.getOrder())
					return o1.getOrder()-o2.getOrder();
				else
					return o1.getName().compareTo(o2.getName());
			}
			
		});
		
		for (Configuration child: children)
			values.add(child.getPathName());

		return values;
	}

}
