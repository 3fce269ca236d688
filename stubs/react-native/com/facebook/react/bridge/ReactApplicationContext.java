// Stand-in for React Native's ReactApplicationContext (see README). React Native's own context
// reaches JavaScript through its native bridge, which loads only on a device; here the host hands
// in the JavaScript side's event emitter and the current activity itself.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private volatile Activity currentActivity;
    private volatile DeviceEventManagerModule.RCTDeviceEventEmitter jsEventEmitter;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    /** Attaches the JavaScript side (null detaches it), as starting the JS instance does. */
    public void initializeWithInstance(DeviceEventManagerModule.RCTDeviceEventEmitter jsEventEmitter) {
        this.jsEventEmitter = jsEventEmitter;
    }

    public boolean hasActiveReactInstance() {
        return jsEventEmitter != null;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // Before a JS side is attached this gives null, and any interface the emitter lacks throws
        // ClassCastException; React Native returns a proxy per JS module.
        return jsInterface.cast(jsEventEmitter);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    /** The host calls this when its activity resumes, as React Native does. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The host forwards its activity's results here. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
