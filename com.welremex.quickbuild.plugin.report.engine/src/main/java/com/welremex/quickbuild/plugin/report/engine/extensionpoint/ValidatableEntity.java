package com.welremex.quickbuild.plugin.report.engine.extensionpoint;

import org.hibernate.validator.InvalidValue;

/**Represent objects which are validatable using Hibernate validator*/

public interface ValidatableEntity {
	
	/**return all invalid values*/
	InvalidValue[] getInvalidValues();
	
}
