/*
 * Plugin point that names an Aggregation class and cleans up aggregations belonging to a
 * configuration; the type class it reports as a TypeProvider is that aggregation class.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.extensionpoint.support.TypeProvider;
import com.welremex.quickbuild.model.Configuration;

public abstract class AggregationSupport implements TypeProvider {
	public abstract Class<? extends Aggregation> getAggregationClass();
	
	/**
	 * Final, so subclasses cannot make the TypeProvider type class differ from
	 * getAggregationClass.
	 */
	public final Class<? extends TypeInstance> getTypeClass() {
		return getAggregationClass();
	}
	

	public abstract void cleanupAggregations(Configuration configuration);
}
