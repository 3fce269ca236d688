/*
 * Exposes device location and compass heading to React Native JS, through promise-returning
 * methods and two device events. getCurrentPosition answers a one-shot request: it first tries the
 * GPS last-known fix and the travel-tracking cache, then the network last-known fix, then listens
 * to live providers on the main looper until a good enough fix arrives or a timeout fires. The
 * live stream (startLocationUpdates / stopLocationUpdates) passes each fix, whether from this
 * module's listener or forwarded by the tracking service through the static activeInstance, into
 * processAndEmitLiveLocation. That method filters, anchors, smooths and emits each fix, but only
 * while the stream flag is set. Compass sensor events become a tilt-compensated heading that is
 * corrected for declination at the last known position (shared with the location code), then
 * smoothed and throttled before emitting.
 */
package com.elrimex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Locale;

/**
 * The module is its own SensorEventListener, so every registered sensor reports to onSensorChanged
 * and a single unregisterListener(this) detaches all of them at once.
 */
public class LocationModule extends ReactContextBaseJavaModule implements SensorEventListener {
    private static final String MODULE_NAME = "LocationModule";
    private static final String TAG = "LocationModule";
    /**
     * Event names JS must subscribe to; compass events come from emitCompassHeading and
     * live-stream events from emitLiveLocation.
     */
    private static final String EVENT_COMPASS_HEADING = "compassHeadingChanged";
    private static final String EVENT_LOCATION_CHANGED = "gpsLocationChanged";

    private final ReactApplicationContext reactContext;
    /**
     * Fetched lazily by startCompassUpdates and kept for the module's lifetime.
     */
    private SensorManager sensorManager;
    /**
     * Guards against registering the sensors a second time when startCompassUpdates is called
     * while already listening.
     */
    private boolean isCompassListening = false;
    /**
     * Gate checked by processAndEmitLiveLocation, the live listener and the posted setup runnable;
     * while false, every fix, including service-forwarded ones, is dropped.
     */
    private boolean isLocationStreamListening = false;
    /**
     * One listener instance is reused across restarts; startLocationUpdates removes it from the
     * LocationManager before re-registering it.
     */
    private LocationListener liveStreamLocationListener = null;

    // Cached rotation matrices — reused every sensor event, never re-allocated.
    private final float[] rotationMatrix = new float[9];
    /**
     * Receives remapCoordinateSystem output when the display is rotated; at rotation 0 the heading
     * reads rotationMatrix directly.
     */
    private final float[] remappedMatrix = new float[9];
    // Low-pass filtered accelerometer and magnetometer values.
    private final float[] gravityValues = new float[3];
    private final float[] geomagneticValues = new float[3];
    /**
     * The first accelerometer or magnetometer sample is copied unfiltered; a matrix is built only
     * once both flags are true. stopCompassUpdates clears them, so a restart seeds the filters
     * afresh instead of blending with old samples.
     */
    private boolean hasGravity = false;
    private boolean hasGeomagnetic = false;

    // Last known compass heading (thread-safe).
    private volatile double lastCompassHeading = -1;
    // Last emitted heading for change threshold throttling.
    private volatile double lastEmittedHeading = -1;
    /**
     * Wall time of the last compass emit, used for the 45 ms rate limit and the 2 s heartbeat.
     */
    private volatile long lastCompassEmitTimeMs = 0;

    // Last known location coordinates for geomagnetic declination.
    private volatile double lastKnownLat = 14.5995; // default: Manila
    /**
     * Updated by buildLocationMap and processAndEmitLiveLocation for any non-(0,0) fix;
     * onSensorChanged casts these to float to compute magnetic declination.
     */
    private volatile double lastKnownLng = 120.9842;
    /**
     * Altitude in metres; only replaced when a fix reports altitude.
     */
    private volatile double lastKnownAlt = 15.0;

    // Live-location buffer state
    private volatile double streamAnchorLat = 0.0;
    /**
     * An anchor of exactly (0,0) means an empty buffer; the next accepted fix re-seeds it. Once
     * movement is confirmed, the anchor follows the smoothed position, not the raw fix.
     */
    private volatile double streamAnchorLng = 0.0;
    /**
     * Accuracy attributed to the anchor; it widens the stationary radius through effectiveAccuracy
     * and is tightened only by clearly sharper stationary fixes.
     */
    private volatile float streamAnchorAcc = 10.0f;
    private volatile double streamSmoothedLat = 0.0;
    private volatile double streamSmoothedLng = 0.0;
    /**
     * The previous raw fix and its time, used to compute step speed between successive raw
     * samples.
     */
    private volatile double streamPrevRawLat = 0.0;
    private volatile double streamPrevRawLng = 0.0;
    private volatile long streamPrevRawTimeMs = 0;
    /**
     * Time of the last emitted fix; drives the implied-speed calculation against the anchor.
     */
    private volatile long streamLastFixTimeMs = 0;
    /**
     * Last time movement was confirmed; sets the 4 s stationary reset and the 6 s confirmation
     * window.
     */
    private volatile long streamLastMovingTimeMs = 0;
    /**
     * Wall time of the last emit, used by the 300 ms duplicate-suppression gate.
     */
    private volatile long streamLastEmitWallMs = 0;
    /**
     * Fix time of the last emitted location; fixes that are not newer are suppressed.
     */
    private volatile long streamLastLocationTimeMs = 0;
    private volatile boolean streamConfirmedMoving = false;
    private volatile float streamLastBearing = -1.0f;

    // Latest instance, so TravelTrackingService can forward its location updates to JS.
    private static volatile LocationModule activeInstance = null;

    /**
     * Each construction replaces activeInstance, so the service forwards fixes to the most
     * recently created module.
     */
    public LocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        activeInstance = this;
    }

    /**
     * Puts every stream field back to its start value, so the next accepted fix re-anchors as a
     * first fix. It is synchronized like processAndEmitLiveLocation, so a reset cannot interleave
     * with a fix being processed.
     */
    private synchronized void resetLocationStreamState() {
        streamAnchorLat = 0.0;
        streamAnchorLng = 0.0;
        streamAnchorAcc = 10.0f;
        streamSmoothedLat = 0.0;
        streamSmoothedLng = 0.0;
        streamPrevRawLat = 0.0;
        streamPrevRawLng = 0.0;
        streamPrevRawTimeMs = 0;
        streamLastFixTimeMs = 0;
        streamLastMovingTimeMs = 0;
        streamLastEmitWallMs = 0;
        streamLastLocationTimeMs = 0;
        streamConfirmedMoving = false;
        streamLastBearing = -1.0f;
    }

    // Allow background services to pipe tracking locations back to UI when active
    public static void notifyServiceLocationChanged(Location location) {
        // The volatile field is read once into a local, so the null check and the call act on the
        // same instance even if onCatalystInstanceDestroy clears the field in between.
        LocationModule instance = activeInstance;
        if (instance != null && location != null) {
            // Has no effect unless the live stream has been started, because
            // processAndEmitLiveLocation returns early while isLocationStreamListening is false.
            instance.processAndEmitLiveLocation(location);
        }
    }

    /**
     * Besides building the JS result, this records the fix as the declination position used by the
     * compass. A fix at exactly (0,0) is treated as invalid and leaves the cached coordinates
     * untouched.
     */
    private WritableMap buildLocationMap(Location location) {
        if (location.getLatitude() != 0.0 || location.getLongitude() != 0.0) {
            lastKnownLat = location.getLatitude();
            lastKnownLng = location.getLongitude();
            if (location.hasAltitude()) {
                lastKnownAlt = location.getAltitude();
            }
        }
        WritableMap map = Arguments.createMap();
        map.putDouble("latitude", location.getLatitude());
        map.putDouble("longitude", location.getLongitude());
        // Fixes without an accuracy value report 10 m
        map.putDouble("accuracy", location.hasAccuracy() ? location.getAccuracy() : 10.0);
        map.putDouble("timestamp", location.getTime());
        String providerStr = location.getProvider() != null ? location.getProvider() : "unknown";
        map.putString("provider", providerStr);
        // -1 marks a speed or bearing the fix did not report.
        map.putDouble("speed", location.hasSpeed() ? location.getSpeed() : -1);
        map.putDouble("bearing", location.hasBearing() ? location.getBearing() : -1);
        // Added only after the compass has produced at least one heading; before that
        // lastCompassHeading is -1.
        if (lastCompassHeading >= 0) {
            map.putDouble("compassHeading", lastCompassHeading);
        }
        return map;
    }

    @ReactMethod
    public void getCurrentPosition(final Promise promise) {
        try {
            boolean hasFinePermission = ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarsePermission = ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            // Either permission lets the method continue; the GPS steps additionally require fine
            // permission.
            if (!hasFinePermission && !hasCoarsePermission) {
                promise.reject("PERMISSION_DENIED", "Location permission not granted");
                return;
            }

            final LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                promise.reject("UNAVAILABLE", "LocationManager service not available");
                return;
            }

            boolean gpsEnabled = false;
            // A provider whose state cannot be read is treated as disabled.
            try { gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
            boolean networkEnabled = false;
            try { networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}

            if (!gpsEnabled && !networkEnabled) {
                promise.reject("PROVIDER_DISABLED", "Location services are disabled on this device");
                return;
            }

            // One snapshot of the current time is used for every freshness comparison below.
            final long timestampNowMillis = System.currentTimeMillis();
            Location bestLocation = null;

            // 1. Try GPS
            if (gpsEnabled && hasFinePermission) {
                try {
                    Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (gpsLoc != null) {
                        bestLocation = gpsLoc;
                    }
                } catch (SecurityException ignored) {}
            }

            // While TravelTrackingService is tracking, prefer its cached fix if it is at least
            // as recent as the GPS last-known location.
            final boolean travelTrackingActive = TravelTrackingService.isTracking();
            // The cached fix also wins a tie (>=) with the GPS last-known fix.
            if (travelTrackingActive) {
                double cachedLat = TravelTrackingService.getLastLatitude();
                double cachedLng = TravelTrackingService.getLastLongitude();
                long cachedTime = TravelTrackingService.getLastTimestamp();
                // A (0,0) position or a non-positive timestamp means the service holds no usable
                // fix.
                if ((cachedLat != 0.0 || cachedLng != 0.0) && cachedTime > 0) {
                    if (bestLocation == null || cachedTime >= bestLocation.getTime()) {
                        // Labelled as a GPS-provider fix, so the live listener's GPS-first ranking
                        // treats the cached fix as GPS.
                        Location cachedLocation = new Location(LocationManager.GPS_PROVIDER);
                        cachedLocation.setLatitude(cachedLat);
                        cachedLocation.setLongitude(cachedLng);
                        cachedLocation.setAccuracy(TravelTrackingService.getLastAccuracy());
                        cachedLocation.setTime(cachedTime);
                        // Negative cached values mean unknown; the setters are skipped so
                        // hasSpeed/hasBearing stay false and buildLocationMap reports -1.
                        if (TravelTrackingService.getLastSpeed() >= 0) {
                            cachedLocation.setSpeed(TravelTrackingService.getLastSpeed());
                        }
                        if (TravelTrackingService.getLastBearing() >= 0) {
                            cachedLocation.setBearing(TravelTrackingService.getLastBearing());
                        }
                        bestLocation = cachedLocation;
                    }
                }
            }

            // 2. Instantly resolve if we have a fresh & sharp fix.
            // During active travel tracking, accept a more lenient cached fix.
            if (bestLocation != null && bestLocation.hasAccuracy()) {
                // Example: without tracking, a 4 s old fix at 20 m resolves now, while a 12 s old
                // fix or one at 30 m falls through. While tracking, the limits loosen to 600000 ms
                // (10 minutes) and 38 m.
                long timeDelta = timestampNowMillis - bestLocation.getTime();
                float acc = bestLocation.getAccuracy();
                boolean isFreshEnough = travelTrackingActive
                    ? (timeDelta < 600000 && acc <= 38.0f)
                    : (timeDelta < 10000 && acc <= 25.0f);
                if (isFreshEnough) {
                    promise.resolve(buildLocationMap(bestLocation));
                    return;
                }
            }

            // 3. Fallback to Network/Last Network
            if (networkEnabled && (hasFinePermission || hasCoarsePermission) && !travelTrackingActive) {
                try {
                    Location netLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (netLoc != null) {
                        if (bestLocation == null) {
                            bestLocation = netLoc;
                        } else {
                            // Use the network fix only if the current one is stale or imprecise and the network fix is sharp
                            boolean gpsIsGoodEnough = (timestampNowMillis - bestLocation.getTime() < 180000) && bestLocation.hasAccuracy() && bestLocation.getAccuracy() <= 50.0f;
                            boolean netIsBetter = netLoc.hasAccuracy() && netLoc.getAccuracy() <= 35.0f;
                            if (!gpsIsGoodEnough && netIsBetter) {
                                bestLocation = netLoc;
                            }
                        }
                    }
                } catch (SecurityException ignored) {}
            }

            // 4. Request fresh updates on the Main Looper, from GPS and NETWORK simultaneously.
            final Location fallbackLocation = bestLocation;
            final boolean finalGpsEnabled = gpsEnabled;
            final boolean finalNetEnabled = networkEnabled;
            final boolean finalFine = hasFinePermission;
            final boolean finalCoarse = hasCoarsePermission;

            // The same main-thread handler both runs the setup and schedules the timeout, so the
            // listener and timeout never run concurrently.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                private boolean resolved = false;
                // Starts as the last-known fallback, so the timeout can still resolve with a
                // cached fix if no live fix arrives.
                private Location bestCandidate = fallbackLocation;

                @Override
                public void run() {
                    final LocationListener listener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location loc) {
                            if (loc != null && !resolved) {
                                boolean locIsGps = "gps".equals(loc.getProvider());
                                // Ranking: a GPS fix replaces a non-GPS candidate regardless of
                                // accuracy, a non-GPS fix never replaces a GPS candidate, and
                                // between fixes of the same kind the one with a smaller accuracy
                                // value wins.
                                boolean bestIsGps = bestCandidate != null && "gps".equals(bestCandidate.getProvider());

                                // Select the absolute best coordinate
                                if (bestCandidate == null) {
                                    bestCandidate = loc;
                                } else {
                                    if (locIsGps && !bestIsGps) {
                                        bestCandidate = loc;
                                    } else if (locIsGps == bestIsGps) {
                                        if (loc.hasAccuracy() && (!bestCandidate.hasAccuracy() || loc.getAccuracy() < bestCandidate.getAccuracy())) {
                                            bestCandidate = loc;
                                        }
                                    }
                                }

                                // When GPS is usable, only a GPS fix resolves; any fix worse than 50 m keeps waiting
                                if (finalGpsEnabled && finalFine && !locIsGps) {
                                    return;
                                }
                                if (loc.hasAccuracy() && loc.getAccuracy() > 50.0f) {
                                    return;
                                }

                                resolved = true;
                                try {
                                    // The same listener was registered for both providers, so this
                                    // one call detaches it from both.
                                    locationManager.removeUpdates(this);
                                } catch (Exception ignored) {}
                                promise.resolve(buildLocationMap(loc));
                            }
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {}

                        @Override
                        public void onProviderEnabled(String provider) {}

                        @Override
                        public void onProviderDisabled(String provider) {}
                    };

                    try {
                        if (finalGpsEnabled && finalFine) {
                            // A minimum time and distance of zero ask for fixes as fast as the
                            // provider delivers them.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, listener, Looper.getMainLooper());
                        }
                        // Skip the network provider while travel tracking is active.
                        if (finalNetEnabled && (finalFine || finalCoarse) && !TravelTrackingService.isTracking()) {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, listener, Looper.getMainLooper());
                        }
                    } catch (SecurityException e) {
                        // The promise is rejected and the method returns before the timeout is
                        // scheduled.
                        if (!resolved) {
                            resolved = true;
                            promise.reject("SECURITY_EXCEPTION", e.getMessage());
                        }
                        return;
                    }

                    // Fail-safe deadline: shorter while travel tracking is active.
                    final boolean timeoutTravelTracking = TravelTrackingService.isTracking();
                    // The deadline is 4.5 s while tracking and 8 s otherwise.
                    long timeoutMs = timeoutTravelTracking ? 4500 : 8000;
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // On timeout the promise resolves with the best candidate, which may
                            // be the last-known fallback or a live fix that never met the resolve
                            // gates (a network fix, or a fix worse than 50 m); it rejects only
                            // when there is none.
                            if (!resolved) {
                                resolved = true;
                                try {
                                    locationManager.removeUpdates(listener);
                                } catch (Exception ignored) {}
                                if (bestCandidate != null) {
                                    promise.resolve(buildLocationMap(bestCandidate));
                                } else {
                                    promise.reject("TIMEOUT", "Could not determine location within timeout");
                                }
                            }
                        }
                    }, timeoutMs);
                }
            });

            // Returns immediately!
        } catch (Exception e) {
            // Only exceptions thrown before the main-thread post reach this handler; the
            // asynchronous part settles the promise itself.
            Log.e(TAG, "Error in getCurrentPosition: " + e.getMessage(), e);
            promise.reject("LOCATION_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void isLocationEnabled(Promise promise) {
        try {
            LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                promise.resolve(false);
                return;
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                promise.resolve(locationManager.isLocationEnabled());
                return;
            }
            boolean gps = false;
            try { gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
            boolean net = false;
            try { net = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}
            promise.resolve(gps || net);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void checkLocationPermission(Promise promise) {
        try {
            boolean fine = ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            promise.resolve(fine);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void checkBackgroundLocationPermission(Promise promise) {
        try {
            boolean fine = ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!fine) { promise.resolve(false); return; }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                promise.resolve(ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
            } else {
                promise.resolve(true); // Foreground fine is enough < API 29
            }
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void isIgnoringBatteryOptimizations(Promise promise) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    promise.resolve(pm.isIgnoringBatteryOptimizations(reactContext.getPackageName()));
                    return;
                }
            }
            promise.resolve(true); // No restrictions < API 23
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void requestIgnoreBatteryOptimizations(Promise promise) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
                String packageName = reactContext.getPackageName();
                if (pm != null && pm.isIgnoringBatteryOptimizations(packageName)) {
                    promise.resolve(true); // Already exempt
                    return;
                }
                try {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    // NEW_TASK is required because the activity is started from an application
                    // context rather than an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    reactContext.startActivity(intent);
                    promise.resolve(true);
                } catch (Exception e) {
                    // Fallback to general list if specific intent fails
                    Intent fallbackIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    reactContext.startActivity(fallbackIntent);
                    promise.resolve(true);
                }
                return;
            }
            promise.resolve(true); // No restriction < API 23
        } catch (Exception e) {
            Log.w(TAG, "Error requesting battery optimization exemption: " + e.getMessage());
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void openLocationSettings(Promise promise) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            try {
                Intent fallbackIntent = new Intent(Settings.ACTION_SETTINGS);
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                reactContext.startActivity(fallbackIntent);
                promise.resolve(true);
            } catch (Exception fallbackException) {
                Log.e(TAG, "Error opening location settings: " + fallbackException.getMessage(), fallbackException);
                promise.reject("SETTINGS_ERROR", fallbackException.getMessage());
            }
        }
    }

    @ReactMethod
    public void openAppSettings(Promise promise) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Error opening app details settings: " + e.getMessage(), e);
            promise.reject("SETTINGS_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void getAddressFromCoordinates(final double latitude, final double longitude, final Promise promise) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (latitude == 0.0 && longitude == 0.0) {
                    promise.resolve("");
                    return;
                }

                try {
                    Geocoder geocoder = new Geocoder(reactContext, Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

                    if (addresses != null && !addresses.isEmpty()) {
                        Address addr = addresses.get(0);
                        // The first full address line is preferred when it is not blank.
                        String line = addr.getAddressLine(0);
                        if (line != null && !line.trim().isEmpty()) {
                            promise.resolve(line.trim());
                            return;
                        }

                        // Example: sub-locality "A", no locality, sub-admin area "B", no admin
                        // area gives "A, B, ", which trims to "A, B,"; the trailing comma is then
                        // stripped, leaving "A, B".
                        StringBuilder builder = new StringBuilder();
                        if (addr.getSubLocality() != null) {
                            builder.append(addr.getSubLocality()).append(", ");
                        }
                        if (addr.getLocality() != null) {
                            builder.append(addr.getLocality()).append(", ");
                        } else if (addr.getSubAdminArea() != null) {
                            builder.append(addr.getSubAdminArea()).append(", ");
                        }
                        if (addr.getAdminArea() != null) {
                            builder.append(addr.getAdminArea());
                        }

                        String constructed = builder.toString().trim();
                        if (constructed.endsWith(",")) {
                            constructed = constructed.substring(0, constructed.length() - 1).trim();
                        }
                        if (!constructed.isEmpty()) {
                            promise.resolve(constructed);
                            return;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Native reverse geocoding error: " + e.getMessage());
                }

                promise.resolve("");
            }
        }).start();
    }

    @ReactMethod
    public synchronized void startCompassUpdates(Promise promise) {
        try {
            if (sensorManager == null) {
                sensorManager = (SensorManager) reactContext.getSystemService(Context.SENSOR_SERVICE);
            }
            if (sensorManager == null) {
                promise.resolve(false);
                return;
            }

            if (!isCompassListening) {
                Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                if (rotationVector == null) {
                    rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
                }

                if (rotationVector != null) {
                    sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI);
                    isCompassListening = true;
                } else {
                    Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    if (accelerometer != null && magnetometer != null) {
                        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
                        isCompassListening = true;
                    }
                }
            }

            // Emit cached heading immediately so JS gets instant feedback.
            lastEmittedHeading = -1;
            if (lastCompassHeading >= 0) {
                lastEmittedHeading = lastCompassHeading;
                lastCompassEmitTimeMs = System.currentTimeMillis();
                emitCompassHeading(lastCompassHeading, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
            }

            promise.resolve(isCompassListening);
        } catch (Exception e) {
            Log.w(TAG, "Error starting compass updates: " + e.getMessage());
            promise.resolve(false);
        }
    }

    @ReactMethod
    public synchronized void stopCompassUpdates(Promise promise) {
        try {
            if (sensorManager != null && isCompassListening) {
                sensorManager.unregisterListener(this);
            }
            isCompassListening = false;
            hasGravity = false;
            hasGeomagnetic = false;
            if (promise != null) promise.resolve(true);
        } catch (Exception e) {
            isCompassListening = false;
            if (promise != null) promise.resolve(false);
        }
    }

    @ReactMethod
    public void getCompassHeading(Promise promise) {
        // Resolves -1 until the first heading has been computed.
        promise.resolve(lastCompassHeading);
    }

    @ReactMethod
    public synchronized void startLocationUpdates(Promise promise) {
        try {
            boolean hasFine = ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!hasFine) { if (promise != null) promise.resolve(false); return; }

            final LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) { if (promise != null) promise.resolve(false); return; }

            if (!isLocationStreamListening) resetLocationStreamState();
            isLocationStreamListening = true;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A stop that came before this setup ran leaves nothing to register.
                    if (!isLocationStreamListening) return;
                    try {
                        // When a listener already exists, it is first removed so re-registering
                        // does not duplicate its delivery.
                        if (liveStreamLocationListener == null) {
                            liveStreamLocationListener = new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    if (location != null && isLocationStreamListening) {
                                        processAndEmitLiveLocation(location);
                                    }
                                }
                                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                                @Override public void onProviderEnabled(String provider) {}
                                @Override public void onProviderDisabled(String provider) {}
                            };
                        } else {
                            try { locationManager.removeUpdates(liveStreamLocationListener); } catch (Exception ignored) {}
                        }
                        // Request a fix roughly every 800 ms with no minimum distance, from GPS
                        // and, on API 31+, the fused provider.
                        long liveMinTime = 800;
                        float liveMinDistance = 0.0f;
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, liveMinTime, liveMinDistance, liveStreamLocationListener, Looper.getMainLooper());
                        }
                        // "fused" is looked up by name and is used only on API 31+ when the device
                        // lists it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && locationManager.getAllProviders().contains("fused")) {
                            try { locationManager.requestLocationUpdates("fused", liveMinTime, liveMinDistance, liveStreamLocationListener, Looper.getMainLooper()); } catch (Exception ignored) {}
                        }

                        // Seed an empty stream with the tracking service's cached fix or a recent,
                        // sharp GPS last-known fix so a position appears before the first live update.
                        if (streamAnchorLat == 0.0 && streamAnchorLng == 0.0) {
                            Location bestSeed = null;
                            if (TravelTrackingService.isTracking()) {
                                double cLat = TravelTrackingService.getLastLatitude();
                                double cLng = TravelTrackingService.getLastLongitude();
                                long cTime = TravelTrackingService.getLastTimestamp();
                                if ((cLat != 0.0 || cLng != 0.0) && cTime > 0) {
                                    Location seedLoc = new Location(LocationManager.GPS_PROVIDER);
                                    seedLoc.setLatitude(cLat);
                                    seedLoc.setLongitude(cLng);
                                    seedLoc.setAccuracy(TravelTrackingService.getLastAccuracy());
                                    seedLoc.setTime(cTime);
                                    if (TravelTrackingService.getLastSpeed() >= 0) seedLoc.setSpeed(TravelTrackingService.getLastSpeed());
                                    if (TravelTrackingService.getLastBearing() >= 0) seedLoc.setBearing(TravelTrackingService.getLastBearing());
                                    bestSeed = seedLoc;
                                }
                            }
                            if (bestSeed == null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                // Example: a GPS fix 30 s old at 40 m seeds the stream; one 90 s
                                // old, or one at 60 m, does not.
                                if (gpsLoc != null && System.currentTimeMillis() - gpsLoc.getTime() <= 60000 && gpsLoc.hasAccuracy() && gpsLoc.getAccuracy() <= 50.0f) {
                                    bestSeed = gpsLoc;
                                }
                            }
                            if (bestSeed != null) {
                                // The seed goes through the normal filter; with an empty buffer
                                // the 50 m limit applies, and it is emitted with isMoving false.
                                processAndEmitLiveLocation(bestSeed);
                            }
                        }
                    } catch (Exception ignored) {}
                }
            });
            if (promise != null) promise.resolve(true);
        } catch (Exception e) {
            Log.w(TAG, "Error starting live location updates: " + e.getMessage());
            if (promise != null) promise.resolve(false);
        }
    }

    @ReactMethod
    public synchronized void stopLocationUpdates(Promise promise) {
        try {
            isLocationStreamListening = false;
            resetLocationStreamState();
            final LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
            // Captured before the field is nulled, so the next start builds a fresh listener while
            // this one is removed.
            final LocationListener listenerToRemove = liveStreamLocationListener;
            liveStreamLocationListener = null;
            if (locationManager != null && listenerToRemove != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try { locationManager.removeUpdates(listenerToRemove); } catch (Exception ignored) {}
                    }
                });
            }
            if (promise != null) promise.resolve(true);
        } catch (Exception e) {
            if (promise != null) promise.resolve(false);
        }
    }

    /**
     * Runs each fix through these gates in order: invalid input, network provider after anchoring,
     * accuracy, duplicates, first-fix anchoring, large-jump recovery, impossible step speed,
     * stationary filtering and movement confirmation. Only then does it smooth and emit. It is
     * synchronized because it is called both from the main-looper listener and from whatever
     * thread calls notifyServiceLocationChanged.
     */
    private synchronized void processAndEmitLiveLocation(Location location) {
        // The first fix of a stream is allowed a looser accuracy limit.
        boolean isBufferEmpty = (streamAnchorLat == 0.0 && streamAnchorLng == 0.0);
        
        if (location == null || !isLocationStreamListening) return;

        double rawLat = location.getLatitude();
        double rawLng = location.getLongitude();
        // A (0,0) fix is rejected because it would be indistinguishable from an empty anchor.
        if (rawLat == 0.0 && rawLng == 0.0) return;

        // Once the stream is anchored, ignore network-provider fixes.
        String providerName = location.getProvider() != null ? location.getProvider().toLowerCase(Locale.US) : "";
        // The provider is compared in lowercase; a network fix can only seed an empty buffer, and
        // even then only within the 50 m limit.
        boolean isNetworkProvider = "network".equals(providerName);
        if (isNetworkProvider && (streamAnchorLat != 0.0 || streamAnchorLng != 0.0)) {
            return;
        }

        // A missing accuracy is taken as 10 m. Example: with an empty buffer a 45 m fix is
        // accepted; once the buffer is anchored, the same fix is dropped because the limit is 35
        // m.
        float rawAccuracy = location.hasAccuracy() ? location.getAccuracy() : 10.0f;
        float maxAllowedAccuracy = isBufferEmpty ? 50.0f : 35.0f;
        if (rawAccuracy <= 0.0f || rawAccuracy > maxAllowedAccuracy) {
            // Silently drop poor-accuracy signals.
            return;
        }

        long nowMs = System.currentTimeMillis();
        // Falls back to the current time when the fix carries no timestamp.
        long locationTimeMs = location.getTime() > 0 ? location.getTime() : nowMs;
        // Drops a fix whose time is not newer than the last emitted one, but only within 300 ms of
        // the last emit. Example: a re-delivered fix 100 ms after an emit is dropped, while at 500
        // ms it passes.
        if (locationTimeMs <= streamLastLocationTimeMs && (nowMs - streamLastEmitWallMs) < 300) return;

        // The declination position is updated before the movement filters, so the compass benefits
        // even from fixes later discarded as stationary or noise.
        lastKnownLat = rawLat;
        lastKnownLng = rawLng;
        if (location.hasAltitude()) lastKnownAlt = location.getAltitude();

        // First valid sample anchors the buffer
        if (streamAnchorLat == 0.0 && streamAnchorLng == 0.0) {
            streamAnchorLat = rawLat;
            streamAnchorLng = rawLng;
            streamAnchorAcc = rawAccuracy;
            streamSmoothedLat = rawLat;
            streamSmoothedLng = rawLng;
            streamPrevRawLat = rawLat;
            streamPrevRawLng = rawLng;
            streamPrevRawTimeMs = nowMs;
            streamLastFixTimeMs = nowMs;
            streamLastLocationTimeMs = locationTimeMs;
            streamLastEmitWallMs = nowMs;
            streamConfirmedMoving = false;
            // Emit the seed anchor right away
            emitLiveLocation(rawLat, rawLng, rawLat, rawLng, rawAccuracy, 0.0f, -1.0f, nowMs, false);
            return;
        }

        // distanceBetween writes the distance in metres to index 0 and the initial bearing to
        // index 1, in -180..180 degrees; adding 360 and taking modulo maps it into 0..360, so -90
        // becomes 270.
        float[] anchorDelta = new float[2];
        Location.distanceBetween(streamAnchorLat, streamAnchorLng, rawLat, rawLng, anchorDelta);
        float distFromAnchor = anchorDelta[0];
        float bearingFromAnchor = (anchorDelta[1] + 360.0f) % 360.0f;

        // Step distance for instant-velocity computing
        float prevStepDist = distFromAnchor;
        float prevDt = 1.0f;
        if (streamPrevRawTimeMs > 0 && (streamPrevRawLat != 0.0 || streamPrevRawLng != 0.0)) {
            float[] stepDelta = new float[1];
            Location.distanceBetween(streamPrevRawLat, streamPrevRawLng, rawLat, rawLng, stepDelta);
            prevStepDist = stepDelta[0];
            prevDt = Math.max(0.4f, (nowMs - streamPrevRawTimeMs) / 1000.0f);
        }
        float stepSpeedMps = prevStepDist / prevDt;

        // Example: 6 m from the anchor, 2 s after the last emit, gives 3 m/s. If more than 5 s
        // have passed, the distance is divided by the smaller of 3.5 s and the step time instead,
        // so after 20 s with a 1 s step the same 6 m gives 6 m/s.
        long msSinceReal = nowMs - streamLastFixTimeMs;
        float impliedSpeedMps = msSinceReal > 0 && msSinceReal <= 5000
            ? distFromAnchor / Math.max(0.4f, msSinceReal / 1000.0f)
            : distFromAnchor / Math.min(3.5f, prevDt);
        // The larger of the two estimates is used for the distance-based confirmation gate.
        float speedMps = Math.max(stepSpeedMps, impliedSpeedMps);

        // Anchor recovery — re-anchor on a very large jump if the fix is sharp
        if (distFromAnchor > 50000.0f) {
            if (rawAccuracy <= 25.0f) {
                streamAnchorLat = rawLat;
                streamAnchorLng = rawLng;
                streamAnchorAcc = rawAccuracy;
                streamSmoothedLat = rawLat;
                streamSmoothedLng = rawLng;
                streamPrevRawLat = rawLat;
                streamPrevRawLng = rawLng;
                streamPrevRawTimeMs = nowMs;
                streamLastFixTimeMs = nowMs;
                streamLastLocationTimeMs = locationTimeMs;
                streamLastEmitWallMs = nowMs;
                streamConfirmedMoving = false;
                emitLiveLocation(rawLat, rawLng, rawLat, rawLng, rawAccuracy, 0.0f, -1.0f, nowMs, false);
            }
            return;
        }

        // This is checked before the previous raw fix is replaced, so a spike never becomes the
        // step reference. Example: 50 m in 1 s is 50 m/s and is dropped.
        if (stepSpeedMps > 42.0f) return; // Prevent impossible coordinate jumps

        // Rigorous movement confirmation (Speed + Distance Gates)
        streamPrevRawLat = rawLat;
        streamPrevRawLng = rawLng;
        streamPrevRawTimeMs = nowMs;

        float nativeSpeedMps = location.hasSpeed() ? location.getSpeed() : -1.0f;
        // The worse of the anchor's and the fix's accuracy sets the distance tolerances below.
        float effectiveAccuracy = Math.max(streamAnchorAcc, rawAccuracy);

        // Stationary condition: speed must be definitively near zero AND raw distance jump must be small (< 85% accuracy or 10m)
        boolean looksStationary = nativeSpeedMps >= 0
            && nativeSpeedMps < 0.55f
            && distFromAnchor < Math.max(10.0f, effectiveAccuracy * 0.85f);

        if (looksStationary) {
            // Only the anchor's accuracy is tightened, when the fix is under 85% of it and within
            // 5 m; the anchor position stays put.
            if (rawAccuracy < streamAnchorAcc * 0.85f && distFromAnchor < 5.0f) {
                streamAnchorAcc = rawAccuracy;
            }
            // Four seconds without confirmed movement clears the moving flag; a stationary fix
            // never emits.
            if (nowMs - streamLastMovingTimeMs > 4000) {
                streamConfirmedMoving = false;
            }
            return;
        }

        // A confirmation older than 6 s no longer counts, so the activation gates below apply
        // again.
        boolean wasConfirmed = streamConfirmedMoving && nowMs - streamLastMovingTimeMs <= 6000;

        if (!wasConfirmed) {
            // Activation requires one of:
            // 1) Reported speed >= 0.75m/s and at least 2 meters (up to 4.5m) from the anchor
            boolean confirmMoveSpeed = nativeSpeedMps >= 0.75f
                && distFromAnchor >= Math.max(2.0f, Math.min(4.5f, rawAccuracy * 0.25f));
            // 2) Or a large displacement at a clear pace (>= 0.65m/s), even before the reported speed goes non-zero.
            boolean confirmMoveDistance = distFromAnchor >= Math.max(4.5f, Math.min(10.0f, effectiveAccuracy * 0.55f))
                && speedMps >= 0.65f;

            // Example: fix accuracy 12 m gives a speed-gate distance of max(2, min(4.5, 3)) = 3 m;
            // an effective accuracy of 12 m gives a distance-gate threshold of max(4.5, min(10,
            // 6.6)) = 6.6 m together with a speed of at least 0.65 m/s.
            if (!confirmMoveSpeed && !confirmMoveDistance) {
                return; // Ignore stray GPS noise when stationary.
            }
        } else {
            // Once movement is confirmed, only filter near-zero wobble.
            if (nativeSpeedMps >= 0
                && nativeSpeedMps < 0.35f
                && distFromAnchor < Math.max(2.0f, rawAccuracy * 0.25f)) {
                // Drops near-zero wobble: a reported speed under 0.35 m/s while within max(2 m, a
                // quarter of the accuracy) of the anchor.
                return;
            }
            // Example: a reported speed of 1.0 m/s gives a 0.65 m deadband; with no reported
            // speed, 20 m accuracy gives 1.6 m and 5 m accuracy gives 0.8 m.
            float walkingDeadband = nativeSpeedMps >= 0.7f ? 0.65f : Math.max(0.8f, Math.min(1.6f, rawAccuracy * 0.10f));
            if (distFromAnchor < walkingDeadband) return; // Ignore tiny GPS wobble while moving
        }

        // These timestamps advance only for fixes that are emitted, so the duplicate gate and
        // implied speed measure from the last emitted fix.
        streamConfirmedMoving = true;
        streamLastMovingTimeMs = nowMs;
        streamLastFixTimeMs = nowMs;
        streamLastLocationTimeMs = locationTimeMs;
        streamLastEmitWallMs = nowMs;

        // More than 60 m from the anchor, smoothing is skipped and the view snaps to the raw fix.
        if (distFromAnchor > 60.0f) {
            // Large coordinate leap — jump directly to the raw fix
            streamSmoothedLat = rawLat;
            streamSmoothedLng = rawLng;
        } else {
            // Exponential smoothing; a higher alpha for fast movement or larger displacement.
            double viewEmaAlpha;
            // Example: when the raw fix is 10 m from the smoothed point, alpha is 0.72 and the
            // smoothed point moves 7.2 m toward it; a 5 m offset at walking speed uses 0.55,
            // giving 2.75 m.
            if (nativeSpeedMps >= 4.0f || distFromAnchor >= 8.0f) {
                viewEmaAlpha = 0.72; // High reactivity
            } else {
                viewEmaAlpha = 0.55; // Medium response for normal walking
            }
            streamSmoothedLat += viewEmaAlpha * (rawLat - streamSmoothedLat);
            streamSmoothedLng += viewEmaAlpha * (rawLng - streamSmoothedLng);
        }

        // The anchor moves to the smoothed position, not the raw fix, so the next distance is
        // measured from what was displayed; its accuracy becomes this fix's.
        streamAnchorLat = streamSmoothedLat;
        streamAnchorLng = streamSmoothedLng;
        streamAnchorAcc = rawAccuracy;

        // The reported bearing is used when present; otherwise the bearing from the anchor to the
        // raw fix is used.
        float nativeBearing = location.hasBearing()
            ? location.getBearing()
            : bearingFromAnchor;
        streamLastBearing = nativeBearing;
        // The reported speed is preferred; otherwise the larger computed estimate is used.
        float finalSpeed = nativeSpeedMps >= 0.0f ? nativeSpeedMps : speedMps;

        // latitude/longitude carry the smoothed position; rawLatitude/rawLongitude the unfiltered fix.
        emitLiveLocation(
            streamSmoothedLat,
            streamSmoothedLng,
            rawLat,
            rawLng,
            rawAccuracy,
            finalSpeed,
            nativeBearing,
            nowMs,
            true
        );
    }

    /**
     * Skipped when no React instance is active, and failures are swallowed. The timestamp passed
     * in is processing wall time, not the fix's own time.
     */
    private void emitLiveLocation(
        double centerLatitude,
        double centerLongitude,
        double rawLatitude,
        double rawLongitude,
        float accuracy,
        float speed,
        float bearing,
        long timestamp,
        boolean isMoving
    ) {
        try {
            if (!reactContext.hasActiveReactInstance()) return;
            WritableMap map = Arguments.createMap();
            map.putDouble("latitude", centerLatitude);
            map.putDouble("longitude", centerLongitude);
            map.putDouble("rawLatitude", rawLatitude);
            map.putDouble("rawLongitude", rawLongitude);
            map.putDouble("accuracy", accuracy);
            map.putDouble("speed", speed);
            map.putDouble("bearing", bearing);
            map.putDouble("timestamp", timestamp);
            map.putBoolean("isMoving", isMoving);
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_LOCATION_CHANGED, map);
        } catch (Exception ignored) {}
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        if (activeInstance == this) {
            activeInstance = null;
        }
        try {
            if (sensorManager != null && isCompassListening) {
                sensorManager.unregisterListener(this);
                isCompassListening = false;
            }
        } catch (Exception ignored) {}
        try {
            isLocationStreamListening = false;
            LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && liveStreamLocationListener != null) {
                locationManager.removeUpdates(liveStreamLocationListener);
                liveStreamLocationListener = null;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Sends the heading with the sensor accuracy status and the current wall time; it does nothing
     * without an active React instance.
     */
    private void emitCompassHeading(double heading, int accuracy) {
        try {
            if (!reactContext.hasActiveReactInstance()) return;
            WritableMap map = Arguments.createMap();
            map.putDouble("heading", heading);
            map.putInt("accuracy", accuracy);
            map.putDouble("timestamp", System.currentTimeMillis());
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_COMPASS_HEADING, map);
        } catch (Exception ignored) {}
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event == null || event.sensor == null) return;

        int type = event.sensor.getType();
        boolean ready = false;

        if (type == Sensor.TYPE_ROTATION_VECTOR || type == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
            try {
                // Only the first four rotation-vector components are passed on; the trimmed array
                // is allocated only when more are present.
                if (event.values.length > 4) {
                    float[] trimmed = new float[4];
                    System.arraycopy(event.values, 0, trimmed, 0, 4);
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, trimmed);
                } else {
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                }
                ready = true;
            } catch (Exception ignored) {}

        } else if (type == Sensor.TYPE_ACCELEROMETER) {
            // Low-pass filter (α=0.25).
            if (!hasGravity) {
                System.arraycopy(event.values, 0, gravityValues, 0, 3);
                hasGravity = true;
            } else {
                // Example: a filtered value of 9.0 and a new reading of 10.0 give 9.0 + 0.25 * 1.0
                // = 9.25.
                final float alpha = 0.25f;
                for (int i = 0; i < 3; i++) {
                    gravityValues[i] += alpha * (event.values[i] - gravityValues[i]);
                }
            }
            if (hasGravity && hasGeomagnetic) {
                // getRotationMatrix returns false when it cannot build a matrix from the pair,
                // leaving ready false so no heading is produced.
                ready = SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, geomagneticValues);
            }

        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            if (!hasGeomagnetic) {
                System.arraycopy(event.values, 0, geomagneticValues, 0, 3);
                hasGeomagnetic = true;
            } else {
                // The same 0.25 low-pass filter as the accelerometer, applied to each magnetometer
                // axis.
                final float alpha = 0.25f;
                for (int i = 0; i < 3; i++) {
                    geomagneticValues[i] += alpha * (event.values[i] - geomagneticValues[i]);
                }
            }
            if (hasGravity && hasGeomagnetic) {
                ready = SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, geomagneticValues);
            }
        }

        if (!ready) return;

        // Use cached remappedMatrix — never allocate on sensor thread.
        float[] oriented = rotationMatrix;
        try {
            WindowManager wm =
                (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                @SuppressWarnings("deprecation")
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int sensorAxisX = SensorManager.AXIS_X;
                    int sensorAxisY = SensorManager.AXIS_Y;
                    int surfaceRotation = display.getRotation();

                    // Axis pairs for each display rotation, so the heading follows the screen's
                    // top edge rather than the device's natural top.
                    if (surfaceRotation == Surface.ROTATION_90) {
                        sensorAxisX = SensorManager.AXIS_Y;
                        sensorAxisY = SensorManager.AXIS_MINUS_X;
                    } else if (surfaceRotation == Surface.ROTATION_180) {
                        sensorAxisX = SensorManager.AXIS_MINUS_X;
                        sensorAxisY = SensorManager.AXIS_MINUS_Y;
                    } else if (surfaceRotation == Surface.ROTATION_270) {
                        sensorAxisX = SensorManager.AXIS_MINUS_Y;
                        sensorAxisY = SensorManager.AXIS_X;
                    }

                    // Only remap when rotation is non-zero to avoid unnecessary work.
                    if (surfaceRotation != Surface.ROTATION_0 && SensorManager.remapCoordinateSystem(
                            rotationMatrix, sensorAxisX, sensorAxisY, remappedMatrix)) {
                        oriented = remappedMatrix;
                    }
                }
            }
        } catch (Exception ignored) {}

        // Tilt compensation: when the up axis has enough Y/Z extent, derive the
        // horizontal East/North components from cross terms with it.
        double eastAxisY = oriented[1];
        double eastAxisZ = oriented[2];
        double northAxisY = oriented[4];
        double northAxisZ = oriented[5];
        double upAxisY = oriented[7];
        double upAxisZ = oriented[8];
        // Indices 1,2 / 4,5 / 7,8 are the Y and Z entries of the row-major East, North and Up
        // rows. The 0.04 threshold means the Up row's Y/Z extent is at least 0.2.
        double upTiltSquared = upAxisY * upAxisY + upAxisZ * upAxisZ;
        if (upTiltSquared >= 0.04) {
            eastAxisY = eastAxisY * upAxisZ - eastAxisZ * upAxisY;
            northAxisY = upAxisZ * northAxisY - upAxisY * northAxisZ;
        }
        // When both horizontal components are near zero, no direction can be derived and the event
        // is skipped.
        if (eastAxisY * eastAxisY + northAxisY * northAxisY < 1e-6) return;

        // atan2(east, north) measures clockwise from north; normalising maps -30 to 330.
        double rawHeading = Math.toDegrees(Math.atan2(eastAxisY, northAxisY));
        rawHeading = (rawHeading + 360.0) % 360.0;

        // The declination is for the last known position at the current time. If it cannot be
        // computed it stays 0, and the heading remains magnetic.
        double declination = 0.0;
        try {
            GeomagneticField geoField = new GeomagneticField(
                (float) lastKnownLat,
                (float) lastKnownLng,
                (float) lastKnownAlt,
                System.currentTimeMillis()
            );
            declination = geoField.getDeclination();
        } catch (Exception ignored) {}

        double heading = (rawHeading + declination + 360.0) % 360.0;

        // Shortest-arc adaptive low-pass.
        // Small delta (<=12°): 18%.
        // Large delta (>12°): 35%.
        if (lastCompassHeading >= 0) {
            // Example: last heading 350 and new 10 give a shortest-arc delta of +20, above 12, so
            // alpha is 0.35 and the result is 350 + 7 = 357, not a swing through 180.
            double smoothDelta = ((heading - lastCompassHeading) + 180.0 + 360.0) % 360.0 - 180.0;
            double compassAlpha = Math.abs(smoothDelta) > 12.0 ? 0.35 : 0.18;
            heading = (lastCompassHeading + compassAlpha * smoothDelta + 360.0) % 360.0;
        }
        // Stored on every event even when not emitted, so getCompassHeading and buildLocationMap
        // see the newest value.
        lastCompassHeading = heading;

        // Emit at most every 45 ms, on a shortest-arc change of >= 0.8° or
        // as a heartbeat every 2 seconds.
        long now = System.currentTimeMillis();
        // The 45 ms rate limit is skipped while nothing has been emitted yet (lastEmittedHeading
        // is -1).
        if (now - lastCompassEmitTimeMs < 45 && lastEmittedHeading >= 0) return;

        // Shortest-arc distance for wrap-safe threshold check.
        double arcChange = lastEmittedHeading < 0
            ? 360.0
            : Math.abs(((heading - lastEmittedHeading) + 540.0) % 360.0 - 180.0);

        if (arcChange >= 0.8 || now - lastCompassEmitTimeMs >= 2000) {
            lastEmittedHeading = heading;
            lastCompassEmitTimeMs = now;
            // Each emit carries the accuracy status reported with this sensor event.
            emitCompassHeading(heading, event.accuracy);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @ReactMethod
    public void addListener(String eventName) {}

    @ReactMethod
    public void removeListeners(Integer count) {}

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
