/*
 * Converts builds to and from strings as BuildFragment values. Both Build and BuildFragment inputs
 * are accepted. The default text form is CSV, via CSVHelper over BuildFragment.ATTRIBUTES, and the
 * pattern "XML" switches to XStream serialization.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVHelper;

import java.util.Locale;

public class BuildType extends ObjectType {

	private static final long serialVersionUID = 1L;

	/**
	 * Return type name of this data type.
	 */
	public String getType() {
		return "BUILD";
	}

	public Class<?> getReturnedClass() {
		return BuildFragment.class;
	}
	
	public BuildFragment typeCast(Object from) {
		if (from == null)
			return null;
		
		// Each Build is wrapped in a new BuildFragment. Only the fields that fragment copies
		// survive formatting.
		if (from instanceof Build)
			return new BuildFragment((Build)from);
		else if (from instanceof BuildFragment)
			return (BuildFragment) from;
		else if (from instanceof String) 
			return (BuildFragment) fromString((String)from);
		else 
			throw new TypeCastException(from, this);
	}
	
	/**
	 * Null or empty text gives null, not an empty fragment.
	 */
	public Object fromString(String str, String pattern, Locale locale) {
		if (Strings.isNullOrEmpty(str)) 
			return null;
		
		// Still allow XML force. 
		if (XML_FORMAT.equalsIgnoreCase(pattern))
			return VersionedDocument.xstream.fromXML(str);
		
		// CSVHelper fills a fresh BuildFragment from the CSV fields named by
		// BuildFragment.ATTRIBUTES. asString writes the same attribute list, so both sides stay in
		// step.
		return CSVHelper.fromString(str, new BuildFragment(), BuildFragment.ATTRIBUTES);
	}

	public String asString(Object value, String pattern, Locale locale) {
		BuildFragment build = typeCast(value);
		if (build == null)
			return null;

		// Still allow XML force.
		if (XML_FORMAT.equalsIgnoreCase(pattern))
			return VersionedDocument.xstream.toXML(build);
		else			
			return CSVHelper.asString(build, BuildFragment.ATTRIBUTES);
	}

}
