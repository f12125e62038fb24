package com.welremex.quickbuild.plugin.report.engine.util;

import com.welremex.quickbuild.plugin.report.engine.extensionpoint.TypedObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map from type name to TypedObject.
 * <p>
 * The string key is case-insensitive.
 * </p>
 *
 */
public class TypedObjectMap<T extends TypedObject> {
    private final Map<String, T> map = CaseInsensitiveMap.create(new LinkedHashMap<String, T>());

    public TypedObjectMap<T> add(T component) {
        // A component whose type matches an existing key replaces the earlier entry, so the last
        // one added for a type wins.
        map.put(component.getType(), component);
        return this;
    }

    /**
     * Returns the field itself rather than a copy, so changes made through it change this object.
     */
    public Map<String, T> getMap() {
        return map;
    }

    public T get(String componentType) {
        return map.get(componentType);
    }

}
