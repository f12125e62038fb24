package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.plugin.report.engine.exception.UnknownTypeException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjectFactory;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.util.List;

/**
 * Factory class to get DataType instances.
 */

public final class DataTypeFactory {	
	
	public static final DataType BOOLEAN = new BooleanType();
	public static final DataType INTEGER = new IntegerType();
	public static final DataType LONG = new LongType();
	public static final DataType DOUBLE = new DoubleType();
	public static final DataType FLOAT = new FloatType();
	public static final DataType BYTE = new ByteType();		
	public static final DataType DURATION = new DurationType();	
	public static final DataType PERCENT = new PercentType();	
	public static final ListType LIST = new ListType();
	public static final DataType ENUM = new EnumType();
	public static final DataType DATE = new DateType();
	public static final DataType TIME = new TimeType();
	public static final DataType STRING = new StringType();
	public static final DataType BLOB = new BlobType();	
	public static final DataType BLOCK = new BlockType();	
	public static final ListType LIST_LONG = new ListType(LONG);

	/**
	 * Both getDataType lookups return the first match, so order decides ties. LIST_LONG is not
	 * listed and is never returned by them.
	 */
	public static final DataType[] TYPES = { 
		BOOLEAN, INTEGER, LONG, DOUBLE, FLOAT, BYTE, DURATION, PERCENT, STRING, BLOB, 
		LIST, ENUM, DATE, TIME, BLOCK};
	
	/**return the datatype for the type name*/
	public static DataType getDataType(String typename) {
		// Names are matched ignoring case. Names not found here are passed to TypedObjectFactory.
		for (DataType type : TYPES) {
			if (type.getType().equalsIgnoreCase(typename))
				return type;
		}
		return TypedObjectFactory.createTypedObject(typename, DataType.class);
	}

	private static DataType getPrimitiveDataType(Class<?> clazz) {
		if (clazz == Integer.TYPE || clazz == Short.TYPE) {
			return INTEGER;
		}
		if (clazz == Long.TYPE) {
			return LONG;
		}
		if (clazz == Double.TYPE) {
			return DOUBLE;
		}
		if (clazz == Float.TYPE) {
			return DOUBLE;
		}
		if (clazz == Boolean.TYPE) {
			return BOOLEAN;
		}
		if (clazz == Character.TYPE) {
			return INTEGER;
		}
		throw new UnknownTypeException(clazz.getName(), DataType.class);
	}	
	
	/**return the appropriate datatype for the class type*/
	public static DataType getDataType(Class<?> clazz) {
		// Primitives are handled first because a primitive Class is never assignable from a
		// wrapper or object class, so the loops below would not match them.
		if (clazz.isPrimitive()) 
			return getPrimitiveDataType(clazz);
		
		for (DataType type : TYPES) {
			// Matches when clazz is the type's returned class or a subtype. A broad clazz such as
			// Object therefore matches only a type whose returned class is Object.
			if (type.getReturnedClass().isAssignableFrom(clazz))
				return type;
		}
		
		// Plugin extensions are consulted only when no built-in type matches.
		PluginManager pluginManager = Quickbuild.getInstance(PluginManager.class);
		List<DataType> allExtensions = pluginManager.getExtensions(DataType.class);
		for (DataType type : allExtensions) {
			if (type.getReturnedClass().isAssignableFrom(clazz))
				return type;
		}			
		
		throw new UnknownTypeException(clazz.getName(), DataType.class);
	}
	
	/**return the appropriate datatype */
	public static DataType getDataType(Object object) {
		// A null object gives a null type rather than an exception.
		if (object == null)
			return null;

		Class<?> clazz = object.getClass();
		
		return getDataType(clazz);
	}

	/**create an instance of the type corresponding to the type name*/
	public static DataType createDataType(String typename) {
		DataType dataType = getDataType(typename);
		return dataType.newInstance();
	}
	
	/**
	 * Return true if type1 and type2 is the same type
	 */
	public static boolean isSameType(DataType type1, DataType type2) {
		// Compares type names ignoring case, so two separate instances of one type count as the
		// same.
		return type1.getType().equalsIgnoreCase(type2.getType());
	}
}
