/*
 * Drives the package's three native modules end to end under Robolectric, acting as both the
 * JavaScript caller and the device. It grants location permissions, builds a
 * ReactApplicationContext on a resumed Activity and collects the modules by name. It then runs a
 * trip synced to a SyncBackendServer with three simulated GPS fixes, stops it, and answers a
 * selfie capture by writing a JPEG where the capture intent points. Every promise prints how it
 * settled, and the selfie latch holds the run until the camera module's result arrives so the
 * stamped file can be copied out.
 */
package com.elrimex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays React Native's and the device's part for the three modules: run it with
 * {@code mvn -B test -Dtest=HostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Counted down by the selfie's resolve or by any rejection, so a failed call still releases
     * the final await; extra count-downs on a count of one do nothing.
     */
    private final CountDownLatch selfieDone = new CountDownLatch(1);
    /**
     * Assigned in run before gpsFix is first called; gpsFix dereferences it.
     */
    private ShadowLocationManager gps;
    /**
     * Simulated elapsed-realtime clock in nanoseconds, starting at zero and growing 5 s per fix.
     */
    private long clockNanos = 0;

    /** The JavaScript side of one call: prints what the promise settles with. */
    private Promise js(String method) {
        // Each call gets its own Promise tagged with the method name, so every printed line says
        // which bridge call settled.
        return new Promise() {
            @Override public void resolve(Object value) {
                // The base64 payload is swapped for its length so the printed map stays short,
                // e.g. a 40,000-character string prints as "40000 characters"; this assumes the
                // selfie resolves with a ReadableMap holding a String under base64.
                if (method.equals("captureAttendanceSelfie")) {
                    Map<String, Object> selfie = ((ReadableMap) value).toHashMap();
                    selfie.put("base64", ((String) selfie.get("base64")).length() + " characters");
                    value = selfie;
                }
                System.out.println(method + " -> " + value);
                // Only the selfie's resolve releases the latch; other resolves just print.
                if (method.equals("captureAttendanceSelfie")) selfieDone.countDown();
            }
            @Override public void reject(String code, String message) {
                System.out.println(method + " rejected " + code + ": " + message);
                // Any rejection, whichever method, releases the latch so a failing selfie cannot
                // make the run wait the full 60 s.
                selfieDone.countDown();
            }
        };
    }

    /** A GPS fix from the device, five seconds after the previous one. */
    private void gpsFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(6f);
        fix.setSpeed(1.4f);
        // Wall time is offset by the clock before it advances: fixes land at now, now+5000 ms and
        // now+10000 ms.
        fix.setTime(System.currentTimeMillis() + clockNanos / 1_000_000);
        clockNanos += 5_000_000_000L;
        // Elapsed realtime becomes 5e9, 10e9 and 15e9 ns for the three fixes, a steady 5 s apart.
        fix.setElapsedRealtimeNanos(clockNanos);
        gps.simulateLocation(fix);
        // Listeners registered on the main looper only receive the fix once that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the service's GPS request and the location module can reach the
        // LocationManager; the service only logs a SecurityException.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION);
        // Shadow of the same system LocationManager the service registers with, so simulated fixes
        // reach the service's listener.
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // setup takes the Activity through create, start and resume so it can start an activity
        // for result.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // React Native's part: the context, the JavaScript side, the package's modules.
        ReactApplicationContext context = new ReactApplicationContext(activity);
        // Each event emitted through the context is printed with its name and payload as it
        // arrives.
        context.initializeWithInstance((name, data) -> System.out.println("event " + name + " " + data));
        // Makes the Activity the context's current one; without it the camera capture rejects with
        // ACTIVITY_NULL.
        context.onHostResume(activity);
        Map<String, NativeModule> modules = new HashMap<>();
        for (NativeModule module : new ElrimexPackage().createNativeModules(context)) {
            // Keyed by getName so the lookups below find each module; a name not registered yields
            // null and the cast call after it fails.
            modules.put(module.getName(), module);
            System.out.println("module " + module.getName());
        }
        LocationModule location = (LocationModule) modules.get("LocationModule");
        TravelTrackingModule travel = (TravelTrackingModule) modules.get("TravelTrackingModule");
        AttendanceCameraModule camera = (AttendanceCameraModule) modules.get("AttendanceCameraModule");

        // A trip, synced to the backend stand-in, while the live stream listens.
        SyncBackendServer backend = new SyncBackendServer();
        // Subscribed before any fix is simulated, so it is listening for the whole trip.
        location.startLocationUpdates(js("startLocationUpdates"));
        WritableMap config = Arguments.createMap();
        config.putString("travelId", "trip-42");
        // Points the trip's uploads at the local backend server.
        config.putString("syncUrl", backend.getUrl());
        config.putString("userId", "driver-1");
        travel.startTrackingWithConfig(config, js("startTrackingWithConfig"));
        // The module only asks Android for the service; Robolectric does not run it, so the
        // requested intent is taken and the service is created and started by hand with start id
        // 1.
        ServiceController<TravelTrackingService> service = Robolectric.buildService(
            TravelTrackingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Successive fixes differ by 0.0001° in each axis, roughly 15 m apart at this latitude, so
        // the trip grows by about 0.03 km.
        gpsFix(14.5547, 121.0244);
        gpsFix(14.5548, 121.0245);
        gpsFix(14.5549, 121.0246);
        // Uploads run on the service's executor thread, so this polls up to 100 × 50 ms = 5 s for
        // sequence 3 to be acknowledged, then goes on regardless.
        for (int i = 0; i < 100 && TravelTrackingService.getLastSyncedSequence() < 3; i++) Thread.sleep(50);
        System.out.println("backend holds " + backend.getPoints("trip-42").size() + " points of trip-42");
        travel.getActiveTracking(js("getActiveTracking"));
        location.getCurrentPosition(js("getCurrentPosition"));
        // Runs any work the two calls above posted to the main looper before the trip is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        travel.stopTracking(js("stopTracking"));
        // The stop intent goes to the same controller as start id 2, which ends the trip and stops
        // the service.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        travel.getRecordedPoints("trip-42", js("getRecordedPoints"));
        backend.stop();

        // A selfie: the camera app writes its photo where the capture intent points.
        camera.captureAttendanceSelfie("Time In", 14.5549, 121.0246, "Ayala Avenue, Makati City",
            js("captureAttendanceSelfie"));
        // Robolectric records the capture intent instead of launching a camera app; its
        // EXTRA_OUTPUT names where the photo must be written.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // A 720×960 bitmap in one flat colour, compressed as JPEG at quality 90 through the
        // ContentResolver into the output Uri.
        Bitmap photo = Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(196, 160, 130));
        try (OutputStream out = app.getContentResolver().openOutputStream(
                capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK through the context as Android would when the camera app returns.
        context.onActivityResult(activity, capture.requestCode, Activity.RESULT_OK, null);
        // Waits at most 60 s; the await's result is not checked, so a timeout just lets the run
        // continue.
        selfieDone.await(60, TimeUnit.SECONDS);
        File[] stamped = new File(app.getCacheDir(), "attendance").listFiles();
        // Copies the stamped file only when the attendance cache folder holds exactly one file.
        if (stamped != null && stamped.length == 1) {
            File copy = new File("target/host-example-selfie.jpg");
            Files.copy(stamped[0].toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("watermarked selfie " + stamped[0] + ", copied to " + copy.getAbsolutePath());
        }

        // Lets every module release what it holds, as React Native does when its instance is torn
        // down.
        for (NativeModule module : modules.values()) module.onCatalystInstanceDestroy();
    }
}
