// Stand-in for React Native's WritableArray (see README).
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
    void pushMap(WritableMap map);

    ArrayList<Object> toArrayList();
}
