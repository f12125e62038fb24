package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.plugin.report.engine.commons.LevelType;
import com.welremex.quickbuild.plugin.report.engine.commons.TestStatusType;
import com.welremex.quickbuild.plugin.report.engine.exception.ParseException;
import com.welremex.quickbuild.plugin.report.engine.exception.UnknownTypeException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjectMap;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Registry of the built-in data types. The constants are shared single instances, and
 * createDataType returns newInstance results instead.
 */
public class DataTypes {

    public static final DataType BOOLEAN = new BooleanType();
    public static final DataType INTEGER = new IntegerType();
    public static final DataType LONG = new LongType();
    public static final DataType ID = new IdType();
    public static final DataType DOUBLE = new DoubleType();
    public static final DataType FLOAT = new FloatType();
    public static final DataType BYTE = new ByteType();
    public static final DataType DURATION = new DurationType();
    public static final DataType PERCENT = new PercentType();
    public static final ListType LIST = new ListType();
    public static final HashSetType SET = new HashSetType();
    public static final DataType ENUM = new EnumType();
    public static final DataType DATE = new DateType();
    public static final DataType TIME = new TimeType();
	public static final DataType STRING = new StringType();
    public static final DataType BLOB = new BlobType();
    public static final DataType CLOB = new ClobType();
    public static final DataType DATASIZE = new DataSizeType();
    public static final DataType BLOCK = new BlockType();
    public static final DataType CHANGEID = new ChangesetIdType();
    public static final DataType BUILD = new BuildType();
    public static final DataType LEVEL = new LevelType();
    public static final DataType TEST_STATUS = new TestStatusType();
    public static final DataType OBJECT = new ObjectType();

    /**
     * These list variants are not registered, so name and class lookups never return them.
     */
    public static final ListType LIST_LONG = new ListType(LONG);
    public static final ListType LIST_DOUBLE = new ListType(DOUBLE);

    /**
     * OBJECT is left out of this map, so it is reached only through the explicit fallbacks in both
     * getDataType methods.
     */
    private static Map<String, DataType> TYPES = null;

    static {
        TypedObjectMap<DataType> types = new TypedObjectMap<DataType>();
        types.add(STRING);
        types.add(BLOB);
        types.add(BOOLEAN);
        types.add(INTEGER);
        types.add(LONG);
        types.add(ID);
        types.add(DOUBLE);
        types.add(FLOAT);
        types.add(BYTE);
        types.add(DURATION);
        types.add(PERCENT);
        types.add(LIST);
        types.add(SET);
        types.add(ENUM);
        types.add(DATE);
        types.add(TIME);
        types.add(CLOB);
        types.add(BLOB);
        types.add(DATASIZE);
        types.add(CHANGEID);
        types.add(BLOCK);
        types.add(TEST_STATUS);
        types.add(LEVEL);
        types.add(BUILD);
        TYPES = types.getMap();
    }

    public static DataType getDataType(String type) {
    	// Lookup order is the built-in map, then "OBJECT" in any case, then plugin extensions
    	// matched case-insensitively by type name. No match throws UnknownTypeException.
    	DataType dataType = TYPES.get(type);
    	if (dataType != null) {
    		return dataType;
    	} else if ("OBJECT".equalsIgnoreCase(type)) {
    		return OBJECT;
    	} else {
        	List<DataType> extensions = Quickbuild.getInstance(PluginManager.class).getExtensions(DataType.class);
        	for (DataType each: extensions) {
        		if (each.getType().equalsIgnoreCase(type))
        			return each;
        	}
        	throw new UnknownTypeException(type, DataType.class);
    	}
    }

    private static DataType getPrimitiveDataType(Class<?> clazz) {
        // short and char map to INTEGER and float to DOUBLE. Any other primitive, such as byte,
        // throws UnknownTypeException.
        if(clazz == int.class || clazz == short.class)
            return INTEGER;
        else if(clazz == long.class)
            return LONG;
        else if(clazz == double.class)
            return DOUBLE;
        else if(clazz == float.class)
            return DOUBLE;
        else if(clazz == boolean.class)
            return BOOLEAN;
        else if(clazz == char.class)
            return INTEGER;
        else
            throw new UnknownTypeException(clazz.getName(), DataType.class);
    }

    public static DataType getDataType(Class<?> clazz) {
    	if (clazz.isPrimitive())
    		return getPrimitiveDataType(clazz);
    	
    	// The first type met in TYPES whose returned class is assignable from clazz wins, so any
    	// enum class resolves to ENUM through its Enum returned class.
    	for (DataType each: TYPES.values()) {
    		if (each.getReturnedClass().isAssignableFrom(clazz))
    			return each;
    	}
    	
    	if (Quickbuild.getInstance() == null) {
    		// no running instance to look up plugin extensions from
    		return OBJECT;
    	}
    	
    	// Extensions are consulted only after built-ins, so a plugin type cannot take over a class
    	// that a built-in already matches.
    	List<DataType> extensions = Quickbuild.getInstance(PluginManager.class).getExtensions(DataType.class);
    	for (DataType each: extensions) {
    		if (each.getReturnedClass().isAssignableFrom(clazz))
    			return each;
    	}
    	return OBJECT;
    }
    
    /**
     * Get data type of a specified value.
     * 
     * @param value
     * 			a non-null value
     * @return
     * 			a dataType which can recognize the specified value
     */
    public static DataType getDataType(Object value) {
    	Preconditions.checkNotNull(value, "Looking for DataType for a null value is disabled.");
    	// Resolves by runtime class, so a value declared as Object still gets its concrete type.
    	return getDataType(value.getClass());
    }

    /**
     * Create a new instance of data type specified by type name.
     * @param typeName
     * 			name of data type
     * @return
     * 			new instance of specified data type
     */
    public static DataType createDataType(String typeName) {
        DataType dataType = getDataType(typeName);
        return dataType.newInstance();
    }

    public static boolean isSameType(DataType type1, DataType type2) {
        // Compares type names only, case-insensitively, so two EnumType instances with different
        // values count as the same type.
        return type1.getType().equalsIgnoreCase(type2.getType());
    }

    /**
     * Create an instance of data type specified by a XML node.
     * @param node
     * 			"dataTypeClass" element defined in specified XML node is searched first. If it exists, then it is
     * 			to instantiate the data type implementation class. Other than that, "dataType" element is interpreted 
     * 			as a known data type name. The resulting data type is then initialized from the XML node via method 
     * 			{@link DataType#fromXML(Element)}. If neither "dataTypeClass" nor "dataType" element exists, a {@link ParseException}
     * 			will be raised  
     * @return
     * 			instance of specified data type retrieved from the XML node.
     */
    public static DataType createDataType(Element node) {
        String type = XMLHelper.getString(node, "dataType");
        String className = XMLHelper.getString(node, "dataTypeClass");
    	DataType dataType = null;

        if (!Strings.isNullOrEmpty(className)) {
        	dataType = TypedObjects.instantiateClass(className, DataType.class);
        } else {
            if (Strings.isNullOrEmpty(type))
            	throw new ParseException("No dataType defined for element [\n" + node.asXML() + "].");
            dataType = createDataType(type);
        }
        // Both paths finish with fromXML, so XML settings such as enum values reach the new
        // instance.
        dataType.fromXML(node);
        return dataType;
    }

}
