package com.welremex.quickbuild.variable;

import java.lang.reflect.Field;

public class VariableBeanHelper {
    
    /**
     * getFields covers public fields only, inherited ones included. A class without any public
     * field gives false.
     */
    public static boolean hasPromptFields(Class<?> variableBeanClass) {
        for (Field each: variableBeanClass.getFields()) {
            if (isPromptField(each))
                return true;
        }
        return false;
    }
    
    /*
     * Fields named with these prefixes are not real prompt fields, so they 
     * are filtered out.
     */
    public static boolean isPromptField(Field field) {
        return !field.getName().startsWith("__timeStamp") && !field.getName().startsWith("__$");
    }
    
}
