/*
 * Creates one each of AttendanceCameraModule, LocationModule and TravelTrackingModule on the given
 * context, for React Native to register.
 */
package com.elrimex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the project's native modules with React Native.
 */
public class ElrimexPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Fresh modules on every call; hosts key them by getName.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AttendanceCameraModule(reactContext));
        modules.add(new LocationModule(reactContext));
        modules.add(new TravelTrackingModule(reactContext));
        return modules;
    }
}
