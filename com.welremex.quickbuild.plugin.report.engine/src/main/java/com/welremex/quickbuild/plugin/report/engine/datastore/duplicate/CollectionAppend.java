package com.welremex.quickbuild.plugin.report.engine.datastore.duplicate;

import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;

import java.util.Collection;

public class CollectionAppend implements MergeFunction<Collection> {

	@SuppressWarnings("unchecked")
	public Collection process(Collection current, Collection newValue) {
		// The result is built in the default value of current's data type, so current (or newValue
		// when current is null) decides the collection type; current's elements come first, then newValue's.
		DataType dataType = DataTypes.getDataType(current != null ? current : newValue);
		Collection c = (Collection) dataType.getDefaultValue();
		if (current != null)
			c.addAll(current);
		c.addAll(newValue);
		return c;
	}

}
