/*
 * Records one trip at a time inside a foreground service, keeping its points in a JSON file per
 * travel id and posting unsynced points to a configured URL. onStartCommand dispatches on the
 * intent action: stop ends the trip, configure only updates sync settings and retries, and
 * anything else starts or resumes a trip from the extras or the preferences. Every fix goes
 * through recordLocation, which under the points lock extends the distance, appends a sequenced
 * point and rewrites the file, then notifies LocationModule and queues an upload on a
 * single-thread executor. Trip state is static and volatile so modules read it without binding,
 * and clearTrip resets it on both start and stop.
 */
package com.elrimex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that records a trip's GPS fixes, keeps them in
 * travel_points_&lt;travelId&gt;.json and uploads them to the sync URL. Its static state is what
 * TravelTrackingModule and LocationModule read.
 */
public class TravelTrackingService extends Service {
    private static final String TAG = "TravelTrackingService";

    /**
     * Holds is_tracking, travel_id and last_synced_seq written here; sync_url, user_role and
     * user_id are only read, as fallbacks.
     */
    private static final String PREFS_NAME = "cfp_travel_tracking_prefs";
    private static final String ACTION_START_TRACKING = "com.elrimex.ACTION_START_TRACKING";
    private static final String ACTION_CONFIGURE_SYNC = "com.elrimex.ACTION_CONFIGURE_SYNC";
    private static final String ACTION_STOP_TRACKING  = "com.elrimex.ACTION_STOP_TRACKING";
    private static final String CHANNEL_ID = "travel_tracking";
    private static final int NOTIFICATION_ID = 4129;
    /**
     * Minimum time between GPS updates; the minimum distance requested is 0, so every fix the
     * provider sends is recorded.
     */
    private static final long GPS_INTERVAL_MS = 5000;

    /**
     * One stored fix: sequence counts up from 1 within a trip, and timestamp is the fix's
     * wall-clock time in milliseconds.
     */
    public static class RecordedPoint {
        public final int sequence;
        public final double latitude;
        public final double longitude;
        public final long timestamp;
        public final float accuracy;

        RecordedPoint(int sequence, double latitude, double longitude, long timestamp, float accuracy) {
            this.sequence = sequence;
            this.latitude = latitude;
            this.longitude = longitude;
            this.timestamp = timestamp;
            this.accuracy = accuracy;
        }
    }

    // The trip in memory; points also guards the file writes.
    private static final List<RecordedPoint> points = new ArrayList<>();
    /**
     * True from startTrip until clearTrip; the listener ignores fixes while it is false.
     */
    private static volatile boolean tracking = false;
    private static volatile String activeTravelId = null;
    /**
     * Highest sequence the server accepted; points at or below it are never sent again. Kept in
     * the file and in the preferences.
     */
    private static volatile int lastSyncedSequence = 0;
    /**
     * Sum of straight-line distances between consecutive recorded points, in kilometres.
     */
    private static volatile double totalDistanceKm = 0.0;
    private static volatile double lastLatitude = 0.0;
    private static volatile double lastLongitude = 0.0;
    private static volatile long lastTimestamp = 0;
    private static volatile float lastAccuracy = 0f;
    /**
     * -1 when the last fix carried no speed, or when no trip is active; lastBearing uses the same
     * convention.
     */
    private static volatile float lastSpeed = -1f;
    private static volatile float lastBearing = -1f;

    /**
     * Per instance rather than static, so each new service instance takes them again from the
     * extras or the preferences.
     */
    private String syncUrl = "";
    private String userRole = "driver";
    private String userId = "";
    private LocationManager locationManager;
    // One upload at a time, off the main thread.
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    /**
     * Called on the main looper, as requested in onStartCommand.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null && tracking) recordLocation(location);
        }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };

    public static boolean isTracking() { return tracking; }
    public static String getActiveTravelId() { return activeTravelId; }
    public static int getLastSyncedSequence() { return lastSyncedSequence; }
    public static double getTotalDistance() { return totalDistanceKm; }
    public static double getLastLatitude() { return lastLatitude; }
    public static double getLastLongitude() { return lastLongitude; }
    public static long getLastTimestamp() { return lastTimestamp; }
    public static float getLastAccuracy() { return lastAccuracy; }
    public static float getLastSpeed() { return lastSpeed; }
    public static float getLastBearing() { return lastBearing; }

    public static int getRecordedPointCount() {
        synchronized (points) { return points.size(); }
    }

    /**
     * Returns a copy so callers can iterate without holding the lock while fixes keep arriving.
     */
    public static List<RecordedPoint> getRecordedPoints() {
        synchronized (points) { return new ArrayList<>(points); }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The system restarts a sticky service with no intent.
        Intent command = intent != null ? intent : new Intent();
        String action = command.getAction();

        // Stop ends the trip and the service; not sticky, so the system will not bring it back.
        if (ACTION_STOP_TRACKING.equals(action)) {
            stopTrip();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Configure touches only the sync settings; a missing or empty extra keeps the current
        // value, and it neither starts a trip nor enters the foreground.
        if (ACTION_CONFIGURE_SYNC.equals(action)) {
            syncUrl  = valueOr(command.getStringExtra("extra_sync_url"), syncUrl);
            userRole = valueOr(command.getStringExtra("extra_user_role"), userRole);
            userId   = valueOr(command.getStringExtra("extra_user_id"), userId);
            syncPending();
            return START_STICKY;
        }

        // Entered before the travel id is checked, so even the path that stops at once has called
        // startForeground.
        startForegroundNotification();
        // Without a start action, resume the trip stored in the preferences.
        String travelId = ACTION_START_TRACKING.equals(action) ? command.getStringExtra("extra_travel_id")
            : prefs.getBoolean("is_tracking", false) ? prefs.getString("travel_id", "") : "";
        // Null when a start intent lacks extra_travel_id.
        if (travelId == null || travelId.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // An extra wins when non-empty, otherwise the stored preference; the role falls back to
        // driver.
        syncUrl  = valueOr(command.getStringExtra("extra_sync_url"), prefs.getString("sync_url", ""));
        userRole = valueOr(command.getStringExtra("extra_user_role"), prefs.getString("user_role", "driver"));
        userId   = valueOr(command.getStringExtra("extra_user_id"), prefs.getString("user_id", ""));
        startTrip(travelId);
        // Written after startTrip, so last_synced_seq is whatever the resumed file held, or 0 for
        // a new trip.
        prefs.edit()
            .putBoolean("is_tracking", true)
            .putString("travel_id", travelId)
            .putInt("last_synced_seq", lastSyncedSequence)
            .apply();

        double seedLat = command.getDoubleExtra("extra_seed_lat", 0.0);
        double seedLng = command.getDoubleExtra("extra_seed_lng", 0.0);
        // Seeds only a trip with no points yet and a coordinate off zero; a seed of exactly (0, 0)
        // is treated as absent, and accuracy defaults to 10 m.
        if ((seedLat != 0.0 || seedLng != 0.0) && getRecordedPointCount() == 0) {
            Location seed = new Location(LocationManager.GPS_PROVIDER);
            seed.setLatitude(seedLat);
            seed.setLongitude(seedLng);
            seed.setAccuracy(command.getFloatExtra("extra_seed_acc", 10f));
            seed.setTime(System.currentTimeMillis());
            recordLocation(seed);
        }

        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Clears any earlier registration of the listener before requesting again with the
            // current interval.
            locationManager.removeUpdates(locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_INTERVAL_MS, 0f,
                locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission for tracking: " + e.getMessage());
        }
        // Sends anything a resumed file holds above lastSyncedSequence.
        syncPending();
        // Sticky: a restart arrives with a null intent and takes the resume path above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The trip is cleared before the executor shuts down; uploads already queued still run,
        // but find activeTravelId null and return without sending.
        stopTrip();
        syncExecutor.shutdown();
        super.onDestroy();
    }

    private static String valueOr(String value, String fallback) {
        // An empty string counts as missing, so it never overwrites a value.
        return value != null && !value.isEmpty() ? value : fallback;
    }

    private void startForegroundNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Recreating a channel with the same id is a no-op, so this can run on every start.
        nm.createNotificationChannel(
            new NotificationChannel(CHANNEL_ID, "Travel tracking", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Travel tracking")
            .setContentText("Recording your trip")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build();
        // From Android Q, a location service must declare the location foreground type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /** Makes travelId the trip in memory, resumed from its file when there is one. */
    private void startTrip(String travelId) {
        // The whole load runs under the lock, so no fix can land between the clear and the
        // restored points. Example: a file with total_km 0.031, last_synced_seq 2 and three points
        // restores them, and the next fix gets sequence 4. A read or parse failure is logged, and
        // the trip still starts with whatever was loaded before it.
        synchronized (points) {
            clearTrip();
            File file = pointsFile(travelId);
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    byte[] bytes = new byte[(int) file.length()];
                    fis.read(bytes);
                    JSONObject data = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    totalDistanceKm = data.optDouble("total_km", 0.0);
                    lastSyncedSequence = data.optInt("last_synced_seq", 0);
                    JSONArray pts = data.optJSONArray("points");
                    for (int i = 0; pts != null && i < pts.length(); i++) {
                        JSONObject pt = pts.getJSONObject(i);
                        // A point without a sequence takes its 1-based position; accuracy falls
                        // back to 10 m.
                        points.add(new RecordedPoint(pt.optInt("sequence", i + 1),
                            pt.optDouble("latitude"), pt.optDouble("longitude"),
                            pt.optLong("timestamp"), (float) pt.optDouble("accuracy", 10.0)));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not resume trip " + travelId + ": " + e.getMessage());
                }
            }
            activeTravelId = travelId;
            tracking = true;
        }
    }

    private void recordLocation(Location location) {
        synchronized (points) {
            RecordedPoint previous = points.isEmpty() ? null : points.get(points.size() - 1);
            // The first point adds no distance; later ones add meters / 1000, e.g. 15.5 m adds
            // 0.0155 km.
            if (previous != null) {
                float[] meters = new float[1];
                Location.distanceBetween(previous.latitude, previous.longitude,
                    location.getLatitude(), location.getLongitude(), meters);
                totalDistanceKm += meters[0] / 1000.0;
            }
            // 10 m stands in for a fix that has no accuracy.
            lastAccuracy = location.hasAccuracy() ? location.getAccuracy() : 10f;
            // Sequence is the last point's plus one, so after a resume it continues from the file
            // rather than restarting at 1.
            points.add(new RecordedPoint(previous != null ? previous.sequence + 1 : 1,
                location.getLatitude(), location.getLongitude(), location.getTime(), lastAccuracy));
            lastLatitude = location.getLatitude();
            lastLongitude = location.getLongitude();
            lastTimestamp = location.getTime();
            lastSpeed = location.hasSpeed() ? location.getSpeed() : -1f;
            lastBearing = location.hasBearing() ? location.getBearing() : -1f;
            // The file is rewritten in full on every fix, while the lock is still held.
            savePoints();
        }
        // Runs after the lock is released.
        LocationModule.notifyServiceLocationChanged(location);
        syncPending();
    }

    /** Uploads the points above the last synced sequence, when a sync URL is set. */
    private void syncPending() {
        // Settings are copied on the calling thread; the task uses these copies even if a later
        // configure changes them.
        final String url = syncUrl;
        final String travelId = activeTravelId;
        // Nothing is queued without a URL or an active trip, or once the executor is shut down.
        if (url == null || url.isEmpty() || travelId == null || syncExecutor.isShutdown()) return;
        final String role = userRole;
        final String user = userId;
        syncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    JSONArray pending = new JSONArray();
                    int highestSent = 0;
                    // Works on a snapshot and reads lastSyncedSequence when the task runs: with 2
                    // synced and points 1 to 5, it sends 3, 4 and 5, and highestSent is 5.
                    for (RecordedPoint pt : getRecordedPoints()) {
                        if (pt.sequence <= lastSyncedSequence) continue;
                        pending.put(pointJson(pt));
                        highestSent = Math.max(highestSent, pt.sequence);
                    }
                    // No request when nothing is pending or the trip changed since the task was
                    // queued.
                    if (pending.length() == 0 || !travelId.equals(activeTravelId)) return;

                    JSONObject body = new JSONObject();
                    body.put("travel_id", travelId);
                    body.put("user_role", role);
                    body.put("user_id", user);
                    body.put("points", pending);

                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    // A non-2xx answer leaves lastSyncedSequence unchanged, so the same points go
                    // out with the next sync.
                    if (code < 200 || code >= 300) {
                        Log.w(TAG, "Sync answered " + code + "; points stay pending");
                        return;
                    }
                    // Checked again under the lock because the trip may have stopped or changed
                    // during the request; max keeps the value from ever moving back.
                    synchronized (points) {
                        if (!travelId.equals(activeTravelId)) return;
                        lastSyncedSequence = Math.max(lastSyncedSequence, highestSent);
                        // Stored in both the preferences and the file, so a resumed trip does not
                        // resend acknowledged points.
                        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                            .putInt("last_synced_seq", lastSyncedSequence).apply();
                        savePoints();
                    }
                } catch (Exception e) {
                    // Network and JSON failures also leave points pending; the next fix, start or
                    // configure retries them.
                    Log.w(TAG, "Sync failed; points stay pending: " + e.getMessage());
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        });
    }

    /** Ends the trip: no more fixes, its file written, the preferences marked not tracking. */
    private void stopTrip() {
        // The listener is removed even when no trip is active.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        synchronized (points) {
            // With no active trip it returns here, before stopForeground.
            if (!tracking) return;
            // Saved before clearing, so the file keeps the final points, distance and last synced
            // sequence for a later resume.
            savePoints();
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("is_tracking", false).apply();
            clearTrip();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /**
     * Both callers hold the points lock; speed and bearing go back to their -1 "none" value.
     */
    private static void clearTrip() {
        points.clear();
        tracking = false;
        activeTravelId = null;
        lastSyncedSequence = 0;
        totalDistanceKm = 0.0;
        lastLatitude = 0.0;
        lastLongitude = 0.0;
        lastTimestamp = 0;
        lastAccuracy = 0f;
        lastSpeed = -1f;
        lastBearing = -1f;
    }

    /** Called holding the points lock. */
    private void savePoints() {
        // Overwrites the whole file with total_km, last_synced_seq and the points array, the keys
        // startTrip reads back; with no active trip nothing is written.
        String travelId = activeTravelId;
        if (travelId == null) return;
        try {
            JSONArray pts = new JSONArray();
            for (RecordedPoint pt : points) pts.put(pointJson(pt));
            JSONObject data = new JSONObject();
            data.put("total_km", totalDistanceKm);
            data.put("last_synced_seq", lastSyncedSequence);
            data.put("points", pts);
            try (FileOutputStream fos = new FileOutputStream(pointsFile(travelId))) {
                fos.write(data.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not save points: " + e.getMessage());
        }
    }

    /**
     * The same keys serve the saved file, startTrip's reader and the upload body.
     */
    private static JSONObject pointJson(RecordedPoint pt) throws Exception {
        JSONObject o = new JSONObject();
        o.put("sequence", pt.sequence);
        o.put("latitude", pt.latitude);
        o.put("longitude", pt.longitude);
        o.put("timestamp", pt.timestamp);
        o.put("accuracy", pt.accuracy);
        return o;
    }

    private File pointsFile(String travelId) {
        // One file per travel id in the app's files directory, e.g. travel_points_trip-42.json.
        return new File(getFilesDir(), "travel_points_" + travelId + ".json");
    }
}
