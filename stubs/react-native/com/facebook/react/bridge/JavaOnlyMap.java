// Stand-in for React Native's JavaOnlyMap (see README): a WritableMap kept in plain Java.
package com.facebook.react.bridge;

import java.util.HashMap;

public class JavaOnlyMap implements WritableMap {
    private final HashMap<String, Object> values = new HashMap<>();

    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    @Override public boolean isNull(String name) { return values.get(name) == null; }
    @Override public String getString(String name) { return (String) values.get(name); }
    @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
    @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }

    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    /**
     * Stores the value as an Integer, unlike React Native's JavaOnlyMap, which stores ints as
     * Double.
     */
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putArray(String key, WritableArray value) { values.put(key, value); }

    @Override public String toString() { return values.toString(); }
}
