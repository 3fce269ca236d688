/*
 * Robolectric tests of TravelTrackingModule and TravelTrackingService: starting a trip, recording
 * fed positions as numbered points with a running distance, persisting them, uploading them to a
 * local SyncBackendServer, and stopping or recovering a trip. State is checked in the preferences
 * file cfp_travel_tracking_prefs and in a JSON file travel_points_<id>.json under the app files
 * directory. When a module call has to reach a running service, it sends an intent that
 * Robolectric does not deliver by itself. The test therefore takes it with getNextStartedService
 * and delivers it through the ServiceController, using the next start id, before reading the
 * outcome.
 */
package com.elrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class TravelTrackingTest extends BridgeTest {
    private TravelTrackingModule travel;
    /**
     * A fresh server for each test; one test replaces it partway through, so the field always
     * holds the latest server.
     */
    private SyncBackendServer backend;

    @Before
    public void setUp() throws Exception {
        travel = (TravelTrackingModule) modules.get("TravelTrackingModule");
        // Every test here has location permission before any module call.
        grantLocation();
        backend = new SyncBackendServer();
    }

    @After
    public void stopBackend() {
        // Stops whichever server the field holds last, including a replacement made during the
        // test.
        backend.stop();
    }

    private SharedPreferences prefs() {
        // Tests both read and seed this file, so the name and the keys is_tracking, travel_id,
        // last_synced_seq, sync_url, user_id and user_role must match what the code writes.
        return app.getSharedPreferences("cfp_travel_tracking_prefs", Context.MODE_PRIVATE);
    }

    private File pointsFile(String travelId) {
        // The id is used exactly as given, so callers pass the trimmed id even when the trip was
        // started with padding.
        return new File(app.getFilesDir(), "travel_points_" + travelId + ".json");
    }

    private Map<String, Object> activeTracking() {
        Result status = new Result();
        travel.getActiveTracking(status);
        return status.map();
    }

    private static List<Object> points(Map<String, Object> result) {
        // The points entry is a WritableArray; toArrayList gives its entries, and each is read
        // back as a map.
        return ((WritableArray) result.get("points")).toArrayList();
    }

    private static Map<String, Object> point(Map<String, Object> result, int index) {
        return map(points(result).get(index));
    }

    /** Waits until the service reports points up to sequence as synced. */
    private Map<String, Object> awaitSynced(int sequence) throws InterruptedException {
        // Uploading finishes asynchronously, so the test polls the status up to 200 times, 50 ms
        // apart (about 10 s), before failing.
        for (int i = 0; i < 200; i++) {
            Map<String, Object> status = activeTracking();
            if ((int) status.get("last_synced_seq") >= sequence) return status;
            Thread.sleep(50);
        }
        throw new AssertionError("points not synced up to " + sequence);
    }

    private WritableMap config(String travelId) {
        WritableMap config = Arguments.createMap();
        config.putString("travelId", travelId);
        return config;
    }

    @Test
    public void startedTripRecordsNumberedPointsWithDistance() throws Exception {
        // The padded id is expected to be trimmed to trip-1, and starting posts a foreground
        // notification.
        ServiceController<TravelTrackingService> service = startTrip(" trip-1 ");
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        feed(fix(14.550, 121.02, 5f));
        feed(fix(14.551, 121.02, 5f));
        feed(fix(14.552, 121.02, 5f));

        Map<String, Object> status = activeTracking();
        assertEquals("trip-1", status.get("travel_id"));
        assertEquals(3, status.get("points_count"));
        // Two steps of 0.001 degrees of latitude give 0.2213 km, which matches the WGS84 meridian
        // length near 14.55 degrees (about 110.64 km per degree) rather than a 111.2 km sphere.
        assertEquals(0.2213, (double) status.get("total_km"), 0.001);
        // Sequence numbers start at 1, so the third point at index 2 carries 3.
        assertEquals(3, point(status, 2).get("sequence"));
        assertTrue(prefs().getBoolean("is_tracking", false));
        // All three points are also written to the trip file under "points".
        String saved = new String(Files.readAllBytes(pointsFile("trip-1").toPath()), StandardCharsets.UTF_8);
        assertEquals(3, new JSONObject(saved).getJSONArray("points").length());
    }

    @Test
    public void startRejectsBlankAndMissingIds() {
        Result blank = new Result();
        // Whitespace-only and empty ids both reject as INVALID_ID, while a config with no travelId
        // rejects as INVALID_CONFIG; none of the three starts a service.
        travel.startTracking("   ", blank);
        assertEquals("INVALID_ID", blank.code);
        Result emptyInConfig = new Result();
        travel.startTrackingWithConfig(config(""), emptyInConfig);
        assertEquals("INVALID_ID", emptyInConfig.code);
        Result missing = new Result();
        travel.startTrackingWithConfig(Arguments.createMap(), missing);
        assertEquals("INVALID_CONFIG", missing.code);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void seedPositionBecomesTheFirstPoint() {
        WritableMap config = config("trip-seed");
        config.putDouble("seedLatitude", 14.6);
        config.putDouble("seedLongitude", 121.1);
        config.putDouble("seedAccuracy", 7);
        startTrip(config);
        // The seed is stored as point 1, with seedAccuracy as its accuracy.
        Map<String, Object> first = point(activeTracking(), 0);
        assertEquals(1, first.get("sequence"));
        assertEquals(14.6, (double) first.get("latitude"), 1e-9);
        assertEquals(7.0, (double) first.get("accuracy"), 1e-6);
    }

    @Test
    public void recordedPointsReachTheBackendAndReportSynced() throws Exception {
        WritableMap config = config("trip-sync");
        config.putString("syncUrl", backend.getUrl());
        config.putString("userId", "driver-7");
        startTrip(config);
        feed(fix(14.550, 121.02, 5f));
        feed(fix(14.551, 121.02, 5f));

        // Both points must reach the backend in order, with the second carrying sequence 2, and be
        // marked synced.
        Map<String, Object> status = awaitSynced(2);
        assertEquals(true, point(status, 0).get("synced"));
        assertEquals(true, point(status, 1).get("synced"));
        assertEquals(2, backend.getPoints("trip-sync").size());
        assertEquals(2, backend.getPoints("trip-sync").get(1).getInt("sequence"));
    }

    @Test
    public void syncSettingsAreStoredAndForwardedToTheRunningService() throws Exception {
        Result none = new Result();
        // A null config resolves false.
        travel.configureBackgroundSync(null, none);
        assertEquals(false, none.value);

        ServiceController<TravelTrackingService> service = startTrip("trip-later");
        String deadUrl = backend.getUrl();
        // The server is stopped before its URL is configured, so any upload to it fails.
        backend.stop();
        WritableMap failing = Arguments.createMap();
        failing.putString("syncUrl", deadUrl);
        travel.configureBackgroundSync(failing, new Result());
        // Delivers the forwarded configure intent with start id 2, after the id 1 used to start
        // the trip.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        feed(fix(14.550, 121.02, 5f));
        // The upload fails, so the point stays unsynced rather than being dropped.
        assertEquals(false, point(activeTracking(), 0).get("synced"));

        backend = new SyncBackendServer();
        WritableMap working = Arguments.createMap();
        working.putString("syncUrl", backend.getUrl());
        working.putString("userId", "driver-9");
        Result configured = new Result();
        travel.configureBackgroundSync(working, configured);
        assertEquals(true, configured.value);
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals("com.elrimex.ACTION_CONFIGURE_SYNC", forwarded.getAction());
        // After the new URL is delivered, the pending point goes up, so exactly one point reaches
        // the new server.
        service.withIntent(forwarded).startCommand(0, 3);
        awaitSynced(1);
        assertEquals("the failed upload left the point pending", 1, backend.getPoints("trip-later").size());

        // A config holding only userRole changes that key and keeps the stored sync_url and
        // user_id.
        WritableMap roleOnly = Arguments.createMap();
        roleOnly.putString("userRole", "helper");
        travel.configureBackgroundSync(roleOnly, new Result());
        assertEquals(backend.getUrl(), prefs().getString("sync_url", ""));
        assertEquals("driver-9", prefs().getString("user_id", ""));
        assertEquals("helper", prefs().getString("user_role", ""));
    }

    @Test
    public void stopReturnsTheTripAndEndsTheService() {
        ServiceController<TravelTrackingService> service = startTrip("trip-stop");
        feed(fix(14.550, 121.02, 5f));
        feed(fix(14.551, 121.02, 5f));

        Result stopped = new Result();
        // The stop call sends ACTION_STOP_TRACKING, and its result is read only after that intent
        // is delivered to the service.
        travel.stopTracking(stopped);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.elrimex.ACTION_STOP_TRACKING", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertEquals("trip-stop", stopped.map().get("travel_id"));
        assertEquals(2, stopped.map().get("points_count"));
        // One 0.001-degree step is 0.1106 km, half of the three-point trip.
        assertEquals(0.1106, (double) stopped.map().get("total_km"), 0.001);
        assertFalse(TravelTrackingService.isTracking());
        // The service must both clear the static tracking flag and stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // With the service gone, stopping again still returns the trip, rebuilt from the saved
        // file with both points.
        Result fromFile = new Result();
        travel.stopTracking(fromFile);
        assertEquals(2, points(fromFile.map()).size());
        assertEquals(14.551, (double) point(fromFile.map(), 1).get("latitude"), 1e-9);
    }

    @Test
    public void statusWhileTracking() {
        startTrip("trip-status");
        feed(fix(14.550, 121.02, 5f));
        Result active = new Result();
        travel.isTrackingActive(active);
        assertEquals(true, active.value);
        Map<String, Object> status = activeTracking();
        assertEquals(true, status.get("is_active"));
        assertEquals(14.550, (double) status.get("last_latitude"), 1e-9);
    }

    @Test
    public void statusAndTripRecoveredFromPreferencesAndFile() throws Exception {
        // What a process that died while tracking left behind.
        prefs().edit().putBoolean("is_tracking", true).putString("travel_id", "trip-old")
            .putInt("last_synced_seq", 1).commit();
        // The preferences say last_synced_seq 1 while the file says 0. Point 1 is expected as
        // synced and point 2 as pending, so the preference value is the one applied.
        try (FileOutputStream fos = new FileOutputStream(pointsFile("trip-old"))) {
            fos.write(("{\"total_km\":0.5,\"last_synced_seq\":0,\"points\":["
                + "{\"sequence\":1,\"latitude\":14.55,\"longitude\":121.02,\"timestamp\":1,\"accuracy\":5},"
                + "{\"sequence\":2,\"latitude\":14.56,\"longitude\":121.02,\"timestamp\":2,\"accuracy\":5}]}")
                .getBytes(StandardCharsets.UTF_8));
        }
        // No service is running, so is_active is false, but id, count and position come from the
        // stored state. total_km is the stored 0.5, not recomputed from the points.
        Map<String, Object> status = activeTracking();
        assertEquals(false, status.get("is_active"));
        assertEquals("trip-old", status.get("travel_id"));
        assertEquals(2, status.get("points_count"));
        assertEquals(0.5, (double) status.get("total_km"), 1e-9);
        assertEquals(14.56, (double) status.get("last_latitude"), 1e-9);
        assertEquals(true, point(status, 0).get("synced"));
        assertEquals(false, point(status, 1).get("synced"));

        // The system restarts the sticky service with no intent: the trip goes on.
        Robolectric.buildService(TravelTrackingService.class, null).create().startCommand(0, 1);
        // The restarted service continues the recovered trip, so the next point takes sequence 3.
        feed(fix(14.57, 121.02, 5f));
        status = activeTracking();
        assertEquals(true, status.get("is_active"));
        assertEquals(3, point(status, 2).get("sequence"));
    }

    @Test
    public void savedPointsAreReadBackAndCleared() {
        startTrip("trip-saved");
        feed(fix(14.550, 121.02, 5f));
        Result saved = new Result();
        travel.getRecordedPoints("trip-saved", saved);
        assertEquals(1, points(saved.map()).size());
        assertEquals(14.550, (double) point(saved.map(), 0).get("latitude"), 1e-9);

        Result cleared = new Result();
        // Clearing deletes the trip file. A later read then resolves with no points and 0 km
        // instead of rejecting.
        travel.clearRecordedPoints("trip-saved", cleared);
        assertEquals(true, cleared.value);
        assertFalse(pointsFile("trip-saved").exists());
        Result missing = new Result();
        travel.getRecordedPoints("trip-saved", missing);
        assertTrue(points(missing.map()).isEmpty());
        assertEquals(0.0, (double) missing.map().get("total_km"), 0);
    }
}
