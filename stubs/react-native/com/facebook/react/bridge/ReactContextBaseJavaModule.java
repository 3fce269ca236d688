// Stand-in for React Native's ReactContextBaseJavaModule (see README).
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    protected final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }

    /** Called by the host when the JavaScript instance is torn down. */
    @Override
    public void onCatalystInstanceDestroy() {}
}
