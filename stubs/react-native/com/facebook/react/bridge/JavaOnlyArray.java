// Stand-in for React Native's JavaOnlyArray (see README): a WritableArray kept in plain Java.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class JavaOnlyArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    /**
     * Only maps can be pushed; React Native's JavaOnlyArray also pushes strings, numbers, booleans
     * and null.
     */
    @Override public void pushMap(WritableMap map) { values.add(map); }
    @Override public ArrayList<Object> toArrayList() { return new ArrayList<>(values); }

    @Override public String toString() { return values.toString(); }
}
