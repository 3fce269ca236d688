/*
 * Robolectric tests that drive LocationModule through its bridge methods against shadowed
 * location, sensor, power and activity services, checking the resolve value or rejection code that
 * each call leaves in a Result. Positions reach the module either as the shadow location manager's
 * last known location or through feed(), and sensor readings arrive through the shadow sensor
 * manager. Emitted events collect in the inherited events list as name and payload pairs. Where
 * the module's work has to run before anything is read, the test calls idle() first, while reverse
 * geocoding is awaited on the Result instead. The tests cover one-shot positions, permission and
 * settings checks, addresses, the compass on both sensor paths, the filtered live stream and
 * listener teardown.
 */
package com.elrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.WritableMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class LocationModuleTest extends BridgeTest {
    /**
     * Taken from the shared module registry, so every test works on the instance the bridge setup
     * registered, not a private copy.
     */
    private LocationModule location;
    /**
     * Shadow of the real system SensorManager: tests add sensors to it, push events through it,
     * and ask it whether the module is still registered as a listener.
     */
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        location = (LocationModule) modules.get("LocationModule");
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Starts a one-shot request and idles before returning, yet the Result can still be unsettled
     * when the module is waiting for a live position, as the live-position test checks.
     */
    private Result currentPosition() {
        Result result = new Result();
        location.getCurrentPosition(result);
        idle();
        return result;
    }

    @Test
    public void currentPositionResolvesAFreshSharpFix() {
        grantLocation();
        // A cached GPS position with 5 m accuracy is expected to come back as is, with latitude,
        // longitude, accuracy and the provider name "gps".
        shadowLocation.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(14.55, 121.02, 5f));
        Map<String, Object> position = currentPosition().map();
        assertEquals(14.55, (double) position.get("latitude"), 1e-9);
        assertEquals(121.02, (double) position.get("longitude"), 1e-9);
        assertEquals(5.0, (double) position.get("accuracy"), 1e-6);
        assertEquals("gps", position.get("provider"));
    }

    @Test
    public void currentPositionRejectsWithoutPermissionOrProviders() {
        // No permission has been granted yet, so the first call must reject for permission; the
        // provider check is reached only after granting, which shows permission is checked first.
        assertEquals("PERMISSION_DENIED", currentPosition().code);
        grantLocation();
        shadowLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowLocation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("PROVIDER_DISABLED", currentPosition().code);
    }

    @Test
    public void currentPositionWaitsForALiveFixOrTimesOut() {
        grantLocation();
        Result live = currentPosition();
        // Nothing is cached, so the request stays open until feed() delivers a live position at 8
        // m, which then resolves it.
        assertFalse(live.isSettled());
        feed(fix(14.56, 121.03, 8f));
        assertEquals(14.56, (double) live.map().get("latitude"), 1e-9);

        // Clears the cached GPS position so the second request has nothing to fall back on and can
        // only wait.
        shadowLocation.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Result none = currentPosition();
        // Nine seconds of main looper time is expected to be enough for the module's timeout to
        // fire and reject with TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("TIMEOUT", none.code);
    }

    @Test
    public void currentPositionPrefersTheTrackingServiceFix() throws Exception {
        grantLocation();
        startTrip("trip-pos");
        // The tracked position is 60 s old at 30 m, and the cached one is 120 s old at 5 m; the
        // expected latitude 14.57 means the tracked one wins despite its worse accuracy.
        Location tracked = fix(14.57, 121.04, 30f);
        tracked.setTime(System.currentTimeMillis() - 60_000);
        feed(tracked);
        Location older = fix(14.50, 121.00, 5f);
        older.setTime(System.currentTimeMillis() - 120_000);
        shadowLocation.setLastKnownLocation(LocationManager.GPS_PROVIDER, older);
        assertEquals(14.57, (double) currentPosition().map().get("latitude"), 1e-9);
    }

    @Test
    public void locationEnabledFollowsTheDeviceSetting() {
        Result on = new Result();
        location.isLocationEnabled(on);
        // The shadow reports location as enabled until it is switched off, so the first query is
        // expected to resolve true.
        assertEquals(true, on.value);
        shadowLocation.setLocationEnabled(false);
        Result off = new Result();
        location.isLocationEnabled(off);
        assertEquals(false, off.value);
    }

    @Test
    public void permissionsAreReportedAsTheDeviceGrantsThem() {
        Result fine = new Result();
        Result background = new Result();
        // Grants only background access: the module is expected to report background as false
        // while fine location is missing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        location.checkLocationPermission(fine);
        location.checkBackgroundLocationPermission(background);
        assertEquals(false, fine.value);
        assertEquals("background needs fine first", false, background.value);

        grantLocation();
        fine = new Result();
        background = new Result();
        location.checkLocationPermission(fine);
        location.checkBackgroundLocationPermission(background);
        assertEquals(true, fine.value);
        assertEquals(true, background.value);
    }

    @Test
    public void batteryOptimisationRequestOpensTheSystemScreenUnlessExempt() {
        Result status = new Result();
        location.isIgnoringBatteryOptimizations(status);
        assertEquals(false, status.value);
        // Not exempt, so the request opens the system prompt for this package, with the package
        // URI as the intent data.
        location.requestIgnoreBatteryOptimizations(new Result());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, screen.getAction());
        assertEquals("package:com.elrimex", screen.getDataString());

        // Once the package is exempt, the request resolves true right away and starts no activity,
        // which the assertNull checks.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
            .setIgnoringBatteryOptimizations("com.elrimex", true);
        status = new Result();
        location.isIgnoringBatteryOptimizations(status);
        assertEquals(true, status.value);
        Result request = new Result();
        location.requestIgnoreBatteryOptimizations(request);
        assertEquals(true, request.value);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingsScreensAreStarted() {
        location.openLocationSettings(new Result());
        // getNextStartedActivity takes intents off the queue, so each assertion sees the intent
        // from the call just before it.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        location.openAppSettings(new Result());
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.elrimex", details.getDataString());
    }

    /**
     * Waits on the Result with await() rather than idling, since the address lookup is not settled
     * by running the main looper.
     */
    private Object addressOf(double lat, double lng) throws InterruptedException {
        Result result = new Result();
        location.getAddressFromCoordinates(lat, lng, result);
        return result.await().value;
    }

    @Test
    public void addressComesFromTheDeviceGeocoder() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "  1 Ayala Ave, Makati  ");
        // The stored line has padding that is expected to be trimmed, and (0, 0) is expected to
        // give an empty string even though an address is still in the list.
        DeviceGeocoder.addresses.add(address);
        assertEquals("1 Ayala Ave, Makati", addressOf(14.55, 121.02));
        assertEquals("", addressOf(0, 0));

        // An address with no address lines is expected to be built from sub-locality and locality,
        // joined by a comma and a space.
        Address parts = new Address(Locale.US);
        parts.setSubLocality("Poblacion");
        parts.setLocality("Makati");
        DeviceGeocoder.addresses.set(0, parts);
        assertEquals("Poblacion, Makati", addressOf(14.55, 121.02));
    }

    /**
     * Sends one reading to the first rotation-vector sensor, which get(0) requires to be
     * registered, and then reads the module's current smoothed heading.
     */
    private double headingAfter(float... rotationVector) {
        Sensor sensor = sensors.getSensorList(Sensor.TYPE_ROTATION_VECTOR).get(0);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, rotationVector).build());
        Result heading = new Result();
        location.getCompassHeading(heading);
        return (double) heading.value;
    }

    /** A rotation vector turning the device by degrees about the vertical axis. */
    private static float[] turned(double degrees) {
        // With x and y zero, z = sin(θ/2) is a rotation about the vertical axis, with the scalar
        // part left for Android to derive. For example, 10 degrees gives about 0.0872.
        return new float[] {0f, 0f, (float) Math.sin(Math.toRadians(degrees) / 2)};
    }

    @Test
    public void compassEmitsHeadingsSmoothedAcrossNorth() {
        // The sensor must be added before starting, because with no usable sensors the start
        // resolves false.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        Result started = new Result();
        location.startCompassUpdates(started);
        assertEquals(true, started.value);

        double first = headingAfter(turned(10));
        // The first reading emits compassHeadingChanged, and its payload heading matches what
        // getCompassHeading returns.
        assertEquals("compassHeadingChanged", events.get(0)[0]);
        assertEquals(first, (double) map(events.get(0)[1]).get("heading"), 1e-9);
        // Adding 360 before the modulo keeps a step across north, such as 355 to 2, at 7 instead
        // of -353.
        double second = headingAfter(turned(-10));
        // 20 degrees clockwise through north, smoothed by 0.35.
        assertEquals(7.0, (second - first + 360) % 360, 0.05);

        location.stopCompassUpdates(new Result());
        // The module itself is the registered SensorEventListener, so stopping must unregister it.
        assertFalse(sensors.hasListener(location));
    }

    @Test
    public void compassFallsBackToAccelerometerAndMagnetometer() {
        Result none = new Result();
        // With no sensors added at all, starting is expected to resolve false.
        location.startCompassUpdates(none);
        assertEquals(false, none.value);

        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        Result started = new Result();
        location.startCompassUpdates(started);
        assertEquals(true, started.value);
        // Gravity along +z means the device is lying flat, and a field with only +y and downward
        // parts points north along the device's y axis, so the heading is expected within 10
        // degrees of north. Only one event follows both readings, because a heading needs both of
        // them.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {0f, 30f, -40f}).build());
        assertEquals(1, events.size());
        double heading = (double) map(events.get(0)[1]).get("heading");
        assertTrue(heading < 10 || heading > 350);
    }

    /**
     * Builds a 5 m position moving at the given speed in metres per second.
     */
    private Location moving(double lat, double lng, float speed) {
        Location loc = fix(lat, lng, 5f);
        loc.setSpeed(speed);
        return loc;
    }

    @Test
    public void liveStreamEmitsGpsAndTrackingServiceFixes() throws Exception {
        grantLocation();
        location.startLocationUpdates(new Result());
        idle();
        // The first 5 m position anchors the stream. The next is about 10 m north (0.00009 degrees
        // of latitude at about 111 km per degree) at 1.5 m/s, so it is emitted and flagged as
        // moving.
        feed(fix(14.55, 121.02, 5f));
        feed(moving(14.55009, 121.02, 1.5f));
        assertEquals(2, events.size());
        assertEquals("gpsLocationChanged", events.get(1)[0]);
        assertEquals(true, map(events.get(1)[1]).get("isMoving"));

        location.stopLocationUpdates(new Result());
        // With updates restarted and no cached position, the restart itself emits nothing. A trip
        // seeded at 14.6 then adds the third event, which carries the seed as rawLatitude.
        shadowLocation.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        location.startLocationUpdates(new Result());
        WritableMap config = Arguments.createMap();
        config.putString("travelId", "trip-seed");
        config.putDouble("seedLatitude", 14.6);
        config.putDouble("seedLongitude", 121.1);
        startTrip(config);
        assertEquals(3, events.size());
        assertEquals(14.6, (double) map(events.get(2)[1]).get("rawLatitude"), 1e-9);
    }

    @Test
    public void liveStreamFiltersNoiseAndStopsEmitting() {
        grantLocation();
        location.startLocationUpdates(new Result());
        idle();
        // A 60 m first position is dropped, while the same place at 5 m becomes the anchor.
        feed(fix(14.55, 121.02, 60f));
        assertEquals("poor first fix dropped", 0, events.size());
        feed(fix(14.55, 121.02, 5f));
        assertEquals("first fix anchors", 1, events.size());
        assertEquals(false, map(events.get(0)[1]).get("isMoving"));
        // About 11 m away but at 40 m accuracy, so it is dropped for accuracy even though it is
        // moving.
        Location blurred = moving(14.5501, 121.02, 1.5f);
        blurred.setAccuracy(40f);
        feed(blurred);
        assertEquals("poor accuracy dropped", 1, events.size());
        // About 3 m away at 0.1 m/s, which is treated as jitter around a stationary anchor.
        feed(moving(14.55003, 121.02, 0.1f));
        assertEquals("stationary jitter suppressed", 1, events.size());
        // 0.01 degrees is about 1.1 km in one step at 1.5 m/s, so it is dropped as a jump.
        feed(moving(14.56, 121.02, 1.5f));
        assertEquals("impossible jump dropped", 1, events.size());
        // About 10 m at 1.5 m/s is accepted as real movement.
        feed(moving(14.55009, 121.02, 1.5f));
        assertEquals("movement confirmed", 2, events.size());

        location.stopLocationUpdates(new Result());
        // After stopping and idling, a further position must not reach the event list.
        idle();
        feed(moving(14.5502, 121.02, 1.5f));
        assertEquals(2, events.size());

        // Stopping straight after starting, before the looper runs the posted setup, must leave no
        // location listener registered.
        location.startLocationUpdates(new Result());
        location.stopLocationUpdates(new Result());
        idle();
        assertTrue("stopped before setup ran", shadowLocation.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void packageRegistersModulesAndTeardownStopsListeners() {
        // All three modules are expected under these names in the registry.
        assertTrue(modules.keySet().containsAll(Arrays.asList(
            "AttendanceCameraModule", "LocationModule", "TravelTrackingModule")));
        grantLocation();
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        location.startCompassUpdates(new Result());
        location.startLocationUpdates(new Result());
        idle();
        assertFalse(shadowLocation.getLocationUpdateListeners().isEmpty());

        // Teardown alone, without any stop call, must remove both the compass sensor listener and
        // the location listeners.
        for (NativeModule module : modules.values()) module.onCatalystInstanceDestroy();
        assertFalse(sensors.hasListener(location));
        assertTrue(shadowLocation.getLocationUpdateListeners().isEmpty());
    }
}
