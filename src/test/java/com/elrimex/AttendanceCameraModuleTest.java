/*
 * Tests the selfie flow of AttendanceCameraModule through the bridge. Each test asks for a
 * capture, takes the output Uri from the recorded ACTION_IMAGE_CAPTURE intent, writes bytes there
 * as a camera app would, and delivers the activity result through the context. Successful and
 * file-level outcomes are awaited because they settle on another thread. Checks cover the returned
 * fields, pixels of the stamped image, rejection codes, the title's effect on the file name, and
 * reverse geocoding of an empty location.
 */
package com.elrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

public class AttendanceCameraModuleTest extends BridgeTest {
    /**
     * The request code the module must use; each onActivityResult below passes it back.
     */
    private static final int REQUEST_CAMERA_CAPTURE = 4128;
    /**
     * Blue channel 240, the reference for the pixel checks.
     */
    private static final int PHOTO_COLOR = Color.rgb(120, 200, 240);

    private AttendanceCameraModule camera;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the cache folder it first saw, and each test has a new one.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, hence setAccessible; it is static, so null is passed as the
        // instance.
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        camera = (AttendanceCameraModule) modules.get("AttendanceCameraModule");
        // A fresh resumed Activity each test becomes the context's current one, since BridgeTest
        // builds the context on the Application.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
    }

    /** Asks for a selfie and returns where the camera app is to write it. */
    private Uri capture(String title, double lat, double lng, String location, Result result) {
        camera.captureAttendanceSelfie(title, lat, lng, location, result);
        // Robolectric records the request instead of starting a camera; action and request code
        // are asserted before the output Uri is handed back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        assertEquals(REQUEST_CAMERA_CAPTURE, request.requestCode);
        return request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    }

    /** Plays the camera app: writes the bytes where the capture intent points. */
    private void write(Uri output, byte[] bytes) throws Exception {
        // Goes through the ContentResolver, as a camera app holding only the Uri would.
        try (OutputStream os = app.getContentResolver().openOutputStream(output)) {
            os.write(bytes);
        }
    }

    private static byte[] photoJpeg() {
        // 411×300 in one colour at JPEG quality 95; the stamped result is later checked to keep
        // the 411 width.
        Bitmap photo = Bitmap.createBitmap(411, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO_COLOR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * Order matters: the capture must be pending and the photo written before the result is
     * delivered, and await waits for the other thread to settle.
     */
    private Result takeSelfie(String title, double lat, double lng, String location) throws Exception {
        Result result = new Result();
        write(capture(title, lat, lng, location, result), photoJpeg());
        context.onActivityResult(activity, REQUEST_CAMERA_CAPTURE, Activity.RESULT_OK, null);
        return result.await();
    }

    @Test
    public void selfieComesBackWatermarked() throws Exception {
        Map<String, Object> selfie = takeSelfie("Time In", 14.5995, 120.9842, "Makati City").map();
        String uri = (String) selfie.get("uri");
        // The stamped file lives in the cache attendance folder, and "Time In" gives the
        // attendance_in_ prefix.
        assertTrue(uri.startsWith("file://") && uri.contains("/attendance/attendance_in_"));
        assertTrue(((String) selfie.get("base64")).startsWith("data:image/jpeg;base64,"));
        assertEquals("Time In", selfie.get("title"));
        assertEquals("Makati City", selfie.get("location"));
        assertEquals(14.5995, (double) selfie.get("latitude"), 0);
        assertEquals(120.9842, (double) selfie.get("longitude"), 0);
        // Date has the shape 2024-01-31; time is 12-hour with AM or PM, e.g. "9:05 AM".
        assertTrue(((String) selfie.get("date")).matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(((String) selfie.get("time")).matches("\\d{1,2}:\\d{2} [AP]M"));

        Bitmap stamped = BitmapFactory.decodeFile(uri.substring("file://".length()));
        assertEquals(411, stamped.getWidth());
        // (5, 5) is near the top; the other pixel sits three rows above the bottom edge.
        int top = stamped.getPixel(5, 5);
        int card = stamped.getPixel(5, stamped.getHeight() - 3);
        // The top keeps the photo's blue within 8, allowing for JPEG loss.
        assertEquals(Color.blue(PHOTO_COLOR), Color.blue(top), 8);
        // Near the bottom, blue must fall below 240 - 60 = 180, showing a dark band drawn over the
        // photo.
        assertTrue("the dark card is drawn", Color.blue(card) < Color.blue(PHOTO_COLOR) - 60);
    }

    @Test
    public void captureRejectsWithoutActivityOrWhilePending() {
        // With no current activity the call rejects at once, so code is read without awaiting.
        context.onHostResume(null);
        Result noActivity = new Result();
        camera.captureAttendanceSelfie("Time In", 1, 2, "", noActivity);
        assertEquals("ACTIVITY_NULL", noActivity.code);

        context.onHostResume(activity);
        // This capture is left pending with no result delivered, so the next call finds one
        // already in progress.
        capture("Time In", 1, 2, "", new Result());
        Result second = new Result();
        camera.captureAttendanceSelfie("Time In", 1, 2, "", second);
        assertEquals("ALREADY_CAPTURING", second.code);
    }

    @Test
    public void cancelledOrFailedCaptureRejectsAndRemovesTheFile() throws Exception {
        Result cancelled = new Result();
        Uri output = capture("Time In", 1, 2, "", cancelled);
        // A one-byte file is written first, so the check below shows the cancel deleted it.
        write(output, new byte[] {1});
        context.onActivityResult(activity, REQUEST_CAMERA_CAPTURE, Activity.RESULT_CANCELED, null);
        assertEquals("CANCELLED", cancelled.code);
        File attendance = new File(app.getCacheDir(), "attendance");
        assertEquals(0, attendance.list().length);

        Result failed = new Result();
        capture("Time In", 1, 2, "", failed);
        // 7 is neither RESULT_OK nor RESULT_CANCELED, so it takes the failure branch.
        context.onActivityResult(activity, REQUEST_CAMERA_CAPTURE, 7, null);
        assertEquals("CAPTURE_FAILED", failed.code);
    }

    @Test
    public void missingOrUndecodablePhotoRejects() throws Exception {
        Result missing = new Result();
        capture("Time In", 0, 0, "", missing);
        context.onActivityResult(activity, REQUEST_CAMERA_CAPTURE, Activity.RESULT_OK, null);
        // Nothing was written to the output Uri, so the module finds no photo.
        assertEquals("FILE_NOT_FOUND", missing.await().code);

        Result garbage = new Result();
        // Bytes that exist but are not an image fail decoding instead.
        write(capture("Time In", 0, 0, "", garbage), "not a jpeg".getBytes());
        context.onActivityResult(activity, REQUEST_CAMERA_CAPTURE, Activity.RESULT_OK, null);
        assertEquals("DECODE_ERROR", garbage.await().code);
    }

    @Test
    public void titleDecidesPrefixAndDefault() throws Exception {
        // "Time Out" switches the prefix to attendance_out_.
        Map<String, Object> out = takeSelfie("Time Out", 0, 0, "Office").map();
        assertTrue(((String) out.get("fileName")).startsWith("attendance_out_"));
        // An empty title becomes "Attendance" and keeps the in prefix.
        Map<String, Object> untitled = takeSelfie("", 0, 0, "Office").map();
        assertEquals("Attendance", untitled.get("title"));
        assertTrue(((String) untitled.get("fileName")).startsWith("attendance_in_"));
    }

    @Test
    public void emptyOrUnavailableLocationIsReverseGeocoded() throws Exception {
        Address address = new Address(Locale.US);
        address.setSubLocality("Poblacion");
        address.setLocality("Makati");
        address.setAdminArea("Metro Manila");
        // One address queued for the geocoder; its parts are expected joined with ", ".
        DeviceGeocoder.addresses.add(address);
        assertEquals("Poblacion, Makati, Metro Manila",
            takeSelfie("Time In", 14.5995, 120.9842, "").map().get("location"));
        // The literal "Location Not Available" is treated like an empty location.
        assertEquals("Poblacion, Makati, Metro Manila",
            takeSelfie("Time In", 14.5995, 120.9842, "Location Not Available").map().get("location"));
    }
}
