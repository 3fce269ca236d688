// Stand-in for React Native's Arguments (see README): React Native's own maps are native and
// need its JNI library, so these are plain Java ones.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
