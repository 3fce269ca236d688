// Stand-in for React Native's DeviceEventManagerModule (see README): only the JS event emitter interface,
// which the JavaScript side implements.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
