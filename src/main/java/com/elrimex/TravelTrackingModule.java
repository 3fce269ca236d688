/*
 * Exposes GPS trip tracking to JavaScript as a React Native bridge module. The start methods put
 * the trip ID, and optionally the sync settings and a seed position, into an Intent and launch
 * TravelTrackingService. The stop and status methods read the service's static getters and turn
 * its recorded points into bridge maps. When the service holds no points in memory, they read a
 * per-trip JSON file in the app's files directory, and SharedPreferences supply the trip ID when
 * the service reports none. A point counts as synced when its sequence is at or below the last
 * synced sequence.
 */
package com.elrimex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no tracking state beyond the context; live values come from TravelTrackingService's static
 * methods, the per-trip files and the preferences file.
 */
public class TravelTrackingModule extends ReactContextBaseJavaModule {
    private static final String TAG = "TravelTrackingModule";

    private static final String MODULE_NAME = "TravelTrackingModule";
    /**
     * configureBackgroundSync writes sync_url, user_role and user_id to this file, while
     * stopTracking and getActiveTracking only read travel_id, is_tracking and last_synced_seq from
     * it.
     */
    private static final String PREFS_NAME  = "cfp_travel_tracking_prefs";

    /**
     * Used to build service Intents, start and stop the service, and reach the files directory and
     * SharedPreferences.
     */
    private final ReactApplicationContext reactContext;

    public TravelTrackingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() { return MODULE_NAME; }

    /**
     * Start background GPS tracking using a foreground service.
     *
     * @param travelId  travel ID
     * @param promise   Resolves with { travel_id, started }
     */
    @ReactMethod
    public void startTracking(String travelId, Promise promise) {
        try {
            // The trimmed value is used for the check, the extra and the result, so " T1 " is sent
            // and reported as "T1", and an all-space ID is rejected.
            if (travelId == null || travelId.trim().isEmpty()) {
                promise.reject("INVALID_ID", "Travel ID cannot be empty");
                return;
            }

            // The trip ID travels under the extra key extra_travel_id with the start action;
            // startTrackingWithConfig uses the same action and key, so a change here must be made
            // in both places.
            Intent svc = new Intent(reactContext, TravelTrackingService.class);
            svc.setAction("com.elrimex.ACTION_START_TRACKING");
            svc.putExtra("extra_travel_id", travelId.trim());

            // From Android 8.0 (API 26), a service started while the app may be in the background
            // has to go through startForegroundService, and the platform then expects the service
            // to call startForeground within a short time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(svc);
            } else {
                reactContext.startService(svc);
            }

            // Starting a service is asynchronous, so started: true only means the request was
            // handed to the system, not that any point has been recorded.
            WritableMap result = Arguments.createMap();
            result.putString("travel_id", travelId.trim());
            result.putBoolean("started", true);
            promise.resolve(result);
        } catch (Exception e) {
            // Any exception from building or sending the Intent, including the system refusing the
            // start, is logged and rejects with START_ERROR.
            Log.e(TAG, "Failed to start tracking service: " + e.getMessage(), e);
            promise.reject("START_ERROR", e.getMessage());
        }
    }

    /**
     * Start background tracking with full config.
     * Passes all config to the tracking service.
     *
     * @param config  ReadableMap with travelId, syncUrl, userRole, userId,
     *                seedLatitude, seedLongitude, seedAccuracy
     * @param promise Resolves with { travel_id, started }
     */
    @ReactMethod
    public void startTrackingWithConfig(ReadableMap config, Promise promise) {
        try {
            // travelId must exist as a key; if it exists but holds null, the check below rejects
            // it instead.
            if (config == null || !config.hasKey("travelId")) {
                promise.reject("INVALID_CONFIG", "travelId is required in config");
                return;
            }

            String travelId = config.getString("travelId");
            if (travelId == null || travelId.trim().isEmpty()) {
                promise.reject("INVALID_ID", "Travel ID cannot be empty");
                return;
            }

            // Extract optional config fields
            String syncUrl = config.hasKey("syncUrl") && !config.isNull("syncUrl")
                ? config.getString("syncUrl") : "";
            // Each optional field falls back to its default when the key is missing or null:
            // syncUrl and userId to "", userRole to "driver", seed latitude and longitude to 0.0,
            // and seed accuracy to 10. For example, {travelId: "T1", seedLatitude: null} sends a
            // seed latitude of 0.0.
            String userRole = config.hasKey("userRole") && !config.isNull("userRole")
                ? config.getString("userRole") : "driver";
            String userId = config.hasKey("userId") && !config.isNull("userId")
                ? config.getString("userId") : "";
            double seedLat = config.hasKey("seedLatitude") && !config.isNull("seedLatitude")
                ? config.getDouble("seedLatitude") : 0.0;
            double seedLng = config.hasKey("seedLongitude") && !config.isNull("seedLongitude")
                ? config.getDouble("seedLongitude") : 0.0;
            // Bridge numbers arrive as doubles, so accuracy is narrowed to float; 12.5 becomes
            // 12.5f.
            float seedAcc = config.hasKey("seedAccuracy") && !config.isNull("seedAccuracy")
                ? (float) config.getDouble("seedAccuracy") : 10f;

            // Carries everything startTracking sends plus the sync settings and seed position,
            // under the same action.
            Intent svc = new Intent(reactContext, TravelTrackingService.class);
            svc.setAction("com.elrimex.ACTION_START_TRACKING");
            svc.putExtra("extra_travel_id", travelId.trim());
            // The null guards reapply the defaults in case getString returned null for a present
            // key.
            svc.putExtra("extra_sync_url", syncUrl != null ? syncUrl : "");
            svc.putExtra("extra_user_role", userRole != null ? userRole : "driver");
            svc.putExtra("extra_user_id", userId != null ? userId : "");
            svc.putExtra("extra_seed_lat", seedLat);
            svc.putExtra("extra_seed_lng", seedLng);
            svc.putExtra("extra_seed_acc", seedAcc);

            // The same API 26 split as in startTracking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(svc);
            } else {
                reactContext.startService(svc);
            }

            WritableMap result = Arguments.createMap();
            result.putString("travel_id", travelId.trim());
            result.putBoolean("started", true);
            promise.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start tracking service with config: " + e.getMessage(), e);
            promise.reject("START_ERROR", e.getMessage());
        }
    }

    /**
     * Configure or update the background sync URL and user data.
     * Stores the values and forwards them to the service if it is running.
     *
     * @param config ReadableMap with:
     *               - syncUrl      : string
     *               - userRole     : string
     *               - userId       : string
     * @param promise Resolves with true on success.
     */
    @ReactMethod
    public void configureBackgroundSync(ReadableMap config, Promise promise) {
        // A null config resolves false instead of rejecting, the same answer as for any failure
        // below.
        try {
            if (config == null) {
                promise.resolve(false);
                return;
            }


            // Read optional config fields
            String syncUrl = config.hasKey("syncUrl") && !config.isNull("syncUrl")
                    ? config.getString("syncUrl") : "";
            // Unlike the start path, these defaults feed both the preferences and the forwarded
            // Intent; nothing checks for an empty URL.
            String userRole = config.hasKey("userRole") && !config.isNull("userRole")
                    ? config.getString("userRole") : "driver";
            String userId = config.hasKey("userId") && !config.isNull("userId")
                    ? config.getString("userId") : "";

            // Only non-empty values are stored, so an omitted syncUrl or userId keeps the earlier
            // stored value. userRole defaults to "driver", so omitting it overwrites a stored role
            // with "driver".
            SharedPreferences.Editor editor =
                    reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            if (syncUrl != null && !syncUrl.isEmpty()) {
                editor.putString("sync_url", syncUrl);
            }
            if (userRole != null && !userRole.isEmpty()) {
                editor.putString("user_role", userRole);
            }
            if (userId != null && !userId.isEmpty()) {
                editor.putString("user_id", userId);
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so callers are not blocked on I/O.
            editor.apply();

            // If service is running, forward the config update
            if (TravelTrackingService.isTracking()) {
                Intent svc = new Intent(reactContext, TravelTrackingService.class);
                svc.setAction("com.elrimex.ACTION_CONFIGURE_SYNC");
                svc.putExtra("extra_sync_url", syncUrl != null ? syncUrl : "");
                svc.putExtra("extra_user_role", userRole != null ? userRole : "driver");
                svc.putExtra("extra_user_id", userId != null ? userId : "");
                // The configure action is delivered to the running service through startService.
                reactContext.startService(svc);
            }

            promise.resolve(true);
        } catch (Exception e) {
            // Failures resolve false and are neither rejected nor logged, so JS cannot tell a null
            // config from an exception.
            promise.resolve(false);
        }
    }

    /**
     * Stop the GPS tracking service and return all recorded points.
     *
     * @param promise Resolves with { travel_id, total_km, points_count, points[] }
     */
    @ReactMethod
    public void stopTracking(Promise promise) {
        try {
            // Falls back to the stored travel_id when the service reports none; the stored default
            // is "", so travelId can stay empty.
            String travelId = TravelTrackingService.getActiveTravelId();
            if (travelId == null || travelId.isEmpty()) {
                // Fall back to last known ID from prefs
                SharedPreferences prefs = reactContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                travelId = prefs.getString("travel_id", "");
            }

            // Gather in-memory state before stopping
            double totalKm          = TravelTrackingService.getTotalDistance();
            int    pointsCount      = TravelTrackingService.getRecordedPointCount();
            // lastSyncedSeq decides each returned point's synced flag; with lastSyncedSeq 3, a
            // point with sequence 5 is reported unsynced.
            int    lastSyncedSeq    = TravelTrackingService.getLastSyncedSequence();
            List<TravelTrackingService.RecordedPoint> points =
                TravelTrackingService.getRecordedPoints();

            // Stop the service
            Intent svc = new Intent(reactContext, TravelTrackingService.class);
            svc.setAction("com.elrimex.ACTION_STOP_TRACKING");
            // Send the stop action; fall back to stopService if that fails
            try {
                reactContext.startService(svc);
            } catch (Exception ignored) {
                // The fallback stop uses a plain Intent with no action.
                reactContext.stopService(new Intent(reactContext, TravelTrackingService.class));
            }

            // Build points array
            WritableArray pointsArray = Arguments.createArray();
            // In-memory points take priority. The file travel_points_<id>.json is read only when
            // the list is empty and a trip ID is known, so with neither the result has no points.
            if (!points.isEmpty()) {
                for (TravelTrackingService.RecordedPoint pt : points) {
                    WritableMap pm = Arguments.createMap();
                    pm.putInt("sequence",  pt.sequence);
                    pm.putDouble("latitude",   pt.latitude);
                    pm.putDouble("longitude",  pt.longitude);
                    pm.putDouble("timestamp",  pt.timestamp);
                    pm.putDouble("accuracy",   pt.accuracy);
                    pm.putBoolean("synced",    pt.sequence <= lastSyncedSeq);
                    pointsArray.pushMap(pm);
                }
            } else if (travelId != null && !travelId.isEmpty()) {
                // No in-memory points — read the persisted file as JSONObject
                File f = new File(reactContext.getFilesDir(),
                    "travel_points_" + travelId + ".json");
                if (f.exists()) {
                    try {
                        FileInputStream fis = new FileInputStream(f);
                        // The whole file is decoded as UTF-8 and parsed as one JSON object holding
                        // total_km, points and last_synced_seq.
                        byte[] bytes = new byte[(int) f.length()];
                        fis.read(bytes);
                        fis.close();
                        JSONObject diskData = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                        // The disk total replaces the service's value only if total_km is present;
                        // otherwise the in-memory total is kept.
                        totalKm   = diskData.optDouble("total_km", totalKm);
                        JSONArray pts = diskData.optJSONArray("points");
                        if (pts != null) {
                            pointsCount = pts.length();
                            // The larger of the disk and memory synced sequence wins. For example,
                            // memory 0 and disk 7 gives 7, so points 1 to 7 are reported synced.
                            int diskLastSynced = diskData.optInt("last_synced_seq", lastSyncedSeq);
                            if (diskLastSynced > lastSyncedSeq) lastSyncedSeq = diskLastSynced;
                            for (int i = 0; i < pts.length(); i++) {
                                JSONObject pt = pts.getJSONObject(i);
                                // An entry without a sequence gets its 1-based position, so the
                                // third entry (i = 2) becomes sequence 3.
                                int seq = pt.optInt("sequence", i + 1);
                                WritableMap pm = Arguments.createMap();
                                pm.putInt("sequence",   seq);
                                pm.putDouble("latitude",    pt.optDouble("latitude"));
                                pm.putDouble("longitude",   pt.optDouble("longitude"));
                                // Bridge maps have no long type, so millisecond timestamps are
                                // sent as doubles, which hold integers up to 2^53 exactly. A
                                // missing latitude or longitude comes back from optDouble as NaN,
                                // and a missing accuracy as 10.0.
                                pm.putDouble("timestamp",   pt.optLong("timestamp"));
                                pm.putDouble("accuracy",    pt.optDouble("accuracy", 10.0));
                                pm.putBoolean("synced",     seq <= lastSyncedSeq);
                                pointsArray.pushMap(pm);
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }

            WritableMap result = Arguments.createMap();
            // points_count comes from the service's counter or the file's array length, not from
            // the size of the points array. Unlike the status result, last_synced_seq is not
            // included.
            result.putString("travel_id",     travelId != null ? travelId : "");
            result.putDouble("total_km",      totalKm);
            result.putInt("points_count",     pointsCount);
            result.putArray("points",         pointsArray);
            promise.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop tracking service: " + e.getMessage(), e);
            promise.reject("STOP_ERROR", e.getMessage());
        }
    }

    /**
     * Get the current active tracking status.
     *
     * @param promise Resolves with { is_active, travel_id, points_count,
     *                                last_synced_seq, total_km, last_latitude, last_longitude, points[] }
     */
    @ReactMethod
    public void getActiveTracking(Promise promise) {
        try {
            // is_active comes only from the service, so it can be false even when travel_id below
            // is restored from preferences.
            boolean    active      = TravelTrackingService.isTracking();
            String     travelId    = TravelTrackingService.getActiveTravelId();
            int        syncedSeq   = TravelTrackingService.getLastSyncedSequence();

            // Fall back to SharedPreferences if in-memory state is empty
            if (travelId == null || travelId.isEmpty()) {
                SharedPreferences prefs = reactContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                boolean storedActive = prefs.getBoolean("is_tracking", false);
                String  storedId     = prefs.getString("travel_id", "");
                if (storedActive && storedId != null && !storedId.isEmpty()) {
                    travelId  = storedId;
                    // The stored synced sequence defaults to 0, so every point would count as
                    // unsynced if the file does not raise it.
                    syncedSeq = prefs.getInt("last_synced_seq", 0);
                }
            }

            // The count, total and last position come from the service even when the trip ID came
            // from preferences; a successful file read below overrides them.
            int    pointsCount  = TravelTrackingService.getRecordedPointCount();
            double totalKm      = TravelTrackingService.getTotalDistance();
            double lastLat      = TravelTrackingService.getLastLatitude();
            double lastLng      = TravelTrackingService.getLastLongitude();

            // Build the points array from in-memory list (or disk if empty)
            List<TravelTrackingService.RecordedPoint> pts =
                TravelTrackingService.getRecordedPoints();
            WritableArray pointsArray = Arguments.createArray();

            if (!pts.isEmpty()) {
                for (TravelTrackingService.RecordedPoint pt : pts) {
                    WritableMap pm = Arguments.createMap();
                    pm.putInt("sequence",  pt.sequence);
                    pm.putDouble("latitude",   pt.latitude);
                    pm.putDouble("longitude",  pt.longitude);
                    pm.putDouble("timestamp",  pt.timestamp);
                    pm.putDouble("accuracy",   pt.accuracy);
                    pm.putBoolean("synced",    pt.sequence <= syncedSeq);
                    pointsArray.pushMap(pm);
                }
            } else if (travelId != null && !travelId.isEmpty()) {
                // Read from persisted file
                File f = new File(reactContext.getFilesDir(),
                    "travel_points_" + travelId + ".json");
                if (f.exists()) {
                    try {
                        FileInputStream fis = new FileInputStream(f);
                        byte[] bytes = new byte[(int) f.length()];
                        fis.read(bytes);
                        fis.close();
                        JSONObject diskData = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                        totalKm = diskData.optDouble("total_km", totalKm);
                        // Unlike stopTracking, the synced sequence is merged before checking for
                        // points, so it is raised even when the file has no points array.
                        int diskLastSynced = diskData.optInt("last_synced_seq", syncedSeq);
                        if (diskLastSynced > syncedSeq) syncedSeq = diskLastSynced;
                        JSONArray diskPoints = diskData.optJSONArray("points");
                        if (diskPoints != null) {
                            pointsCount = diskPoints.length();
                            for (int i = 0; i < diskPoints.length(); i++) {
                                JSONObject p = diskPoints.getJSONObject(i);
                                int seq = p.optInt("sequence", i + 1);
                                double lat2 = p.optDouble("latitude");
                                double lng2 = p.optDouble("longitude");
                                WritableMap pm = Arguments.createMap();
                                pm.putInt("sequence",  seq);
                                pm.putDouble("latitude",   lat2);
                                pm.putDouble("longitude",  lng2);
                                pm.putDouble("timestamp",  p.optLong("timestamp"));
                                pm.putDouble("accuracy",   p.optDouble("accuracy", 10.0));
                                pm.putBoolean("synced",    seq <= syncedSeq);
                                pointsArray.pushMap(pm);
                                // Overwritten on each disk point, so the last position ends at the
                                // final file entry; with no entries, the service's values remain.
                                lastLat = lat2;
                                lastLng = lng2;
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }

            WritableMap result = Arguments.createMap();
            result.putBoolean("is_active",      active);
            result.putString("travel_id",       travelId != null ? travelId : "");
            result.putInt("points_count",       pointsCount);
            // Reports the merged value: from the service or preferences, raised by the file when
            // the file's value is higher.
            result.putInt("last_synced_seq",    syncedSeq);
            result.putDouble("total_km",        totalKm);
            result.putDouble("last_latitude",   lastLat);
            result.putDouble("last_longitude",  lastLng);
            result.putArray("points",           pointsArray);
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("STATUS_ERROR", e.getMessage());
        }
    }

    /**
     * Check if background GPS tracking service is currently running.
     *
     * @param promise Resolves with boolean.
     */
    @ReactMethod
    public void isTrackingActive(Promise promise) {
        // No try block; the call reports only the service's static flag.
        promise.resolve(TravelTrackingService.isTracking());
    }

    /**
     * Get the array of recorded GPS points saved to disk.
     *
     * @param travelId travel ID
     * @param promise  Resolves with { travel_id, total_km, points[], last_synced_seq }
     */
    @ReactMethod
    public void getRecordedPoints(String travelId, Promise promise) {
        // Reads only the file, never the service's in-memory points, so a trip still being
        // recorded shows only what is already on disk.
        try {
            File file = new File(reactContext.getFilesDir(),
                "travel_points_" + travelId + ".json");

            if (!file.exists()) {
                // A missing file resolves an empty result with total_km 0 instead of rejecting;
                // this result has no last_synced_seq key.
                WritableMap result = Arguments.createMap();
                result.putString("travel_id",  travelId);
                result.putDouble("total_km",   0.0);
                result.putArray("points",      Arguments.createArray());
                promise.resolve(result);
                return;
            }

            FileInputStream fis = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            fis.read(bytes);
            fis.close();

            String json = new String(bytes, StandardCharsets.UTF_8);
            JSONObject data = new JSONObject(json);

            JSONArray pointsArray = data.optJSONArray("points");
            // Without last_synced_seq the value is 0, so every point with sequence 1 or higher is
            // reported unsynced.
            int lastSyncedSeq     = data.optInt("last_synced_seq", 0);

            WritableArray rnPoints = Arguments.createArray();
            if (pointsArray != null) {
                for (int i = 0; i < pointsArray.length(); i++) {
                    JSONObject pt = pointsArray.getJSONObject(i);
                    int seq       = pt.optInt("sequence", i + 1);
                    WritableMap map = Arguments.createMap();
                    map.putInt("sequence",   seq);
                    map.putDouble("latitude",    pt.optDouble("latitude"));
                    map.putDouble("longitude",   pt.optDouble("longitude"));
                    // The same conversions as the stop and status paths: the timestamp is sent as
                    // a double, and a missing accuracy becomes 10.0.
                    map.putDouble("timestamp",   pt.optLong("timestamp"));
                    map.putDouble("accuracy",    pt.optDouble("accuracy", 10.0));
                    map.putBoolean("synced",     seq <= lastSyncedSeq);
                    rnPoints.pushMap(map);
                }
            }

            WritableMap result = Arguments.createMap();
            result.putString("travel_id",      travelId);
            result.putDouble("total_km",       data.optDouble("total_km", 0.0));
            result.putInt("last_synced_seq",   lastSyncedSeq);
            result.putArray("points",          rnPoints);
            promise.resolve(result);
        } catch (Exception e) {
            // Unlike stopTracking and getActiveTracking, a read or parse error here rejects with
            // READ_ERROR instead of being swallowed.
            promise.reject("READ_ERROR", e.getMessage());
        }
    }

    /**
     * Delete the recorded points file.
     *
     * @param travelId travel ID
     * @param promise  Resolves with boolean (true = success).
     */
    @ReactMethod
    public void clearRecordedPoints(String travelId, Promise promise) {
        try {
            // Only the file is touched; the service's in-memory points, counters and the
            // preferences stay as they are.
            File file = new File(reactContext.getFilesDir(),
                "travel_points_" + travelId + ".json");
            if (file.exists()) {
                file.delete();
            }
            // Resolves true also when there was no file to delete.
            promise.resolve(true);
        } catch (Exception e) {
            // Exceptions resolve false instead of rejecting, matching configureBackgroundSync.
            promise.resolve(false);
        }
    }
}
