/*
 * Base for the module tests. Before each test it builds the three modules through ElrimexPackage
 * on a fresh ReactApplicationContext that records emitted events, shadows the LocationManager and
 * empties the geocoder's addresses; after each test it stops any trip left running. Helpers start
 * trips by running the requested service as Android would, make GPS fixes with strictly increasing
 * times and deliver them through the main looper. Result records how a promise settled and can
 * wait for ones that settle on another thread.
 */
package com.elrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Builds the modules through ElrimexPackage and plays the JavaScript side. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.DeviceGeocoder.class)
public abstract class BridgeTest {
    protected Application app;
    protected ReactApplicationContext context;
    /**
     * Filled anew for each test, since JUnit makes a new instance per test.
     */
    protected final Map<String, NativeModule> modules = new HashMap<>();
    /**
     * Each entry is {name, data} in the order the modules emitted them.
     */
    protected final List<Object[]> events = new ArrayList<>();
    protected ShadowLocationManager shadowLocation;
    /**
     * Device-clock and wall-clock time of the last fix made by fix.
     */
    private long fixClockNanos = 0;
    private long fixTime = 0;

    @Before
    public void createModules() {
        app = RuntimeEnvironment.getApplication();
        // Built on the Application, so tests that need a current Activity resume one themselves.
        context = new ReactApplicationContext(app);
        context.initializeWithInstance((name, data) -> events.add(new Object[] {name, data}));
        for (NativeModule module : new ElrimexPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        shadowLocation = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The address list is static, so it is emptied here to keep one test's addresses from
        // reaching the next.
        DeviceGeocoder.addresses.clear();
    }

    /** The service's trip state is static: end any trip a test left running. */
    @After
    public void stopTrip() {
        // The stop goes to a newly built service instance; its stop path clears the static trip
        // state that every instance shares.
        if (TravelTrackingService.isTracking()) {
            Robolectric.buildService(TravelTrackingService.class,
                new Intent(app, TravelTrackingService.class).setAction("com.elrimex.ACTION_STOP_TRACKING"))
                .create().startCommand(0, 1);
        }
    }

    /** Starts a trip through TravelTrackingModule, then runs the service it asked for, as Android does. */
    protected ServiceController<TravelTrackingService> startTrip(Object travelIdOrConfig) {
        TravelTrackingModule travel = (TravelTrackingModule) modules.get("TravelTrackingModule");
        Result started = new Result();
        // A String uses startTracking and anything else is cast to a ReadableMap for
        // startTrackingWithConfig.
        if (travelIdOrConfig instanceof String) {
            travel.startTracking((String) travelIdOrConfig, started);
        } else {
            travel.startTrackingWithConfig((ReadableMap) travelIdOrConfig, started);
        }
        // The module must resolve with started true before the service is run.
        assertEquals(true, started.map().get("started"));
        // Runs the service the module asked for as start id 1, then idles the main looper so work
        // it posted has run before the test goes on.
        ServiceController<TravelTrackingService> service = Robolectric.buildService(
            TravelTrackingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        return service;
    }

    /** The device's geocoder, answering with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so tests can fill it without a handle on the shadow instance Robolectric creates.
         */
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns a copy of every queued address, whatever maxResults is.
            return new ArrayList<>(addresses);
        }
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A GPS fix taken now, six seconds of device clock after the previous one. */
    protected Location fix(double lat, double lng, float accuracy) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(accuracy);
        // Times strictly increase even within one millisecond: a previous 1000 with now still 1000
        // gives 1001.
        fixTime = Math.max(System.currentTimeMillis(), fixTime + 1);
        loc.setTime(fixTime);
        // Elapsed realtime runs 6e9, 12e9, 18e9 ns and so on.
        fixClockNanos += 6_000_000_000L;
        loc.setElapsedRealtimeNanos(fixClockNanos);
        return loc;
    }

    /** Delivers a fix to the GPS listeners, as the device does. */
    protected void feed(Location location) {
        shadowLocation.simulateLocation(location);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Map<String, Object> map(Object readableMap) {
        return ((ReadableMap) readableMap).toHashMap();
    }

    /** The JavaScript side of one call. */
    protected static class Result implements Promise {
        private final CountDownLatch settled = new CountDownLatch(1);
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        /**
         * Either resolve or reject fills its fields and releases the latch; a promise is expected
         * to settle once.
         */
        @Override public void resolve(Object value) { this.value = value; settled.countDown(); }
        @Override public void reject(String code, String message) {
            this.code = code;
            this.message = message;
            settled.countDown();
        }

        /**
         * Non-blocking check for promises that settle on the calling thread.
         */
        public boolean isSettled() { return settled.getCount() == 0; }

        /** Waits for a promise that settles on another thread. */
        public Result await() throws InterruptedException {
            // Fails the test with "promise not settled" after 20 s rather than hanging.
            assertTrue("promise not settled", settled.await(20, TimeUnit.SECONDS));
            return this;
        }

        /**
         * Expects the promise to have resolved with a ReadableMap.
         */
        public Map<String, Object> map() { return BridgeTest.map(value); }
    }
}
