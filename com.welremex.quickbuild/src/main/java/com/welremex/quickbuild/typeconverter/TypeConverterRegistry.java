package com.welremex.quickbuild.typeconverter;

import java.lang.reflect.Method;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;

@ImplementedBy(DefaultTypeConverterRegistry.class)
public interface TypeConverterRegistry {

	TypeConverterRegistry instance = Quickbuild.getInstance(TypeConverterRegistry.class);
	
	/**
	 * Get type converter for the property of specified getter.
	 * 
	 * @return
	 * 			type converter of the property, or null if the property is not of a simple type, 
	 * 			that is, it is a bean or a collection of beans to be edited property by property
	 */
	TypeConverter getTypeConverter(Method getter);
	
}
