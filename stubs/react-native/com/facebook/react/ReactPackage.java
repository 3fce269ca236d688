// Stand-in for React Native's ReactPackage (the host program's type; see README): what the host calls to register modules.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * Unlike React Native's ReactPackage, this stub declares no createViewManagers.
 */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
