/*
 * Captures an attendance selfie through the system camera for a React Native caller. It stamps the
 * photo with a geotag card and hands the file URI, a Base64 data URI and the capture metadata back
 * through a Promise. captureAttendanceSelfie saves the request parameters and the promise in
 * instance fields, then starts the camera activity. The activity listener reads those fields back,
 * clears them and runs processCapturedSelfie on a new thread. That method downsamples, rotates and
 * watermarks the image, pulling in map tiles, a marker bitmap and a reverse-geocoded place name.
 * Only one capture can be pending at a time, because the stored promise doubles as the busy flag.
 */
package com.elrimex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

public class AttendanceCameraModule extends ReactContextBaseJavaModule {
    private static final String TAG = "AttendanceCameraModule";
    private static final String MODULE_NAME = "AttendanceCameraModule";
    /**
     * Request code used to pick this module's camera result out of every activity result delivered
     * to the listener.
     */
    private static final int REQUEST_CAMERA_CAPTURE = 4128;

    private final ReactApplicationContext reactContext;
    /**
     * Non-null exactly while a capture is pending; captureAttendanceSelfie rejects new calls until
     * the listener or the error path sets it back to null.
     */
    private Promise mPromise;
    /**
     * Cache file the camera app writes the full-size photo into, through the FileProvider URI; it
     * is deleted after processing, cancellation or failure.
     */
    private File mTempCaptureFile;

    // Saved parameters for processing in activity result
    private String mTitle;
    /**
     * These fields carry the caller's coordinates, title and location text from
     * captureAttendanceSelfie to the activity result, since the result intent does not return
     * them.
     */
    private double mLatitude;
    private double mLongitude;
    private String mLocationText;

    public AttendanceCameraModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // The listener field is an instance initializer, so it is already assigned when the
        // constructor body registers it here.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    /**
     * The React Native bridge exposes this module to JavaScript under the name returned here.
     */
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Routes the camera result to background processing, or rejects the stored promise on cancel
     * or any other result code.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Results with other request codes belong to other components and are ignored
            // untouched.
            if (requestCode != REQUEST_CAMERA_CAPTURE) return;
            // With no pending promise there is nobody to answer, so a stray or repeated result is
            // dropped.
            if (mPromise == null) return;

            if (resultCode == Activity.RESULT_OK) {
                // Photo captured successfully
                final File tempFile = mTempCaptureFile;
                // Copies the shared state into locals before clearing it, so the worker thread
                // keeps its own values even if a new capture starts meanwhile.
                final Promise promise = mPromise;
                final String title = mTitle;
                final double latitude = mLatitude;
                final double longitude = mLongitude;
                final String capturedLocationText = mLocationText;

                // Clear state variables immediately after retrieving them
                mPromise = null;
                // Clearing the promise here, on the result callback, lets the next capture begin
                // while decoding and watermarking are still running.
                mTempCaptureFile = null;

                // Process in a background thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Decoding, network tile downloads and geocoding all run on this thread,
                        // keeping them off the thread that delivers activity results.
                        processCapturedSelfie(tempFile, title, latitude, longitude, capturedLocationText, promise);
                    }
                }).start();

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The camera may have created the output file before being cancelled, so it is
                // removed to avoid leaving partial images in the cache.
                if (mTempCaptureFile != null && mTempCaptureFile.exists()) {
                    mTempCaptureFile.delete();
                    mTempCaptureFile = null;
                }
                // Rejecting with CANCELLED lets the JavaScript side tell a user back-out apart
                // from a real failure.
                mPromise.reject("CANCELLED", "User cancelled photo capture");
                mPromise = null;
            } else {
                if (mTempCaptureFile != null && mTempCaptureFile.exists()) {
                    mTempCaptureFile.delete();
                    mTempCaptureFile = null;
                }
                // Any other result code, such as a custom code from the camera app, is reported
                // with its numeric value in the message.
                mPromise.reject("CAPTURE_FAILED", "Failed to capture photo (result code: " + resultCode + ")");
                mPromise = null;
            }
        }
    };

    /**
     * Entry point from JavaScript. It validates that an activity exists and nothing is pending,
     * stores the parameters, builds a front-camera capture intent writing to a cache file, and
     * starts it. The promise is settled later by the listener, or here at once on error.
     */
    @ReactMethod
    public void captureAttendanceSelfie(String title, double latitude, double longitude, String location, Promise promise) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject("ACTIVITY_NULL", "Current Activity is null");
            return;
        }
        // Guards against overlapping captures, because the result path would otherwise mix up
        // parameters and promises stored in the shared fields.
        if (mPromise != null) {
            promise.reject("ALREADY_CAPTURING", "A camera capture is already in progress.");
            return;
        }

        try {
            // Create a temp directory in the cache dir
            File cacheDir = new File(reactContext.getCacheDir(), "attendance");
            // The cache subdirectory "attendance" holds both the temporary capture and the final
            // watermarked files.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // Create temp file for the capture
            mTempCaptureFile = new File(cacheDir, "temp_selfie_" + System.currentTimeMillis() + ".jpg");

            // Store parameters and promise
            mPromise = promise;
            // A null or empty title becomes "Attendance", so later code can call toLowerCase on
            // the title without a null check.
            mTitle = title != null && !title.isEmpty() ? title : "Attendance";
            mLatitude = latitude;
            mLongitude = longitude;
            mLocationText = location;

            // We need to use FileProvider for Android 7.0+ to share file URIs safely
            String authority = reactContext.getPackageName() + ".fileprovider";
            // getUriForFile throws IllegalArgumentException when no provider with this authority
            // covers the directory; the catch below turns that into a CAMERA_ERROR rejection.
            Uri fileUri = FileProvider.getUriForFile(reactContext, authority, mTempCaptureFile);

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT set, the camera writes the full image to the file and the result
            // intent carries no thumbnail, which is why the listener ignores the data intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // Grants the camera app read and write access to the content URI for the duration of
            // the capture.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Hint the camera to use the front camera
            cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1); // 1 corresponds to CAMERA_FACING_FRONT
            // These facing extras are not part of the documented MediaStore contract; camera apps
            // that do not recognise them simply open their default camera.
            cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            cameraIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);

            // Some Android versions / devices recognize these extra keys for front camera preference
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Repeats the same facing extra under an API level check; putExtra overwrites the
                // earlier identical value.
                cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            }

            // The result comes back asynchronously through mActivityEventListener under
            // REQUEST_CAMERA_CAPTURE.
            currentActivity.startActivityForResult(cameraIntent, REQUEST_CAMERA_CAPTURE);
        } catch (Exception e) {
            Log.e(TAG, "Error starting camera: " + e.getMessage(), e);
            // Resets the busy flag so a failed launch does not block every later capture.
            mPromise = null;
            promise.reject("CAMERA_ERROR", "Could not start camera: " + e.getMessage());
        }
    }

    /**
     * Runs on the worker thread and always settles the given promise: it resolves with the result
     * map, or rejects on a missing file, a decode failure, OutOfMemoryError or any other
     * exception. Bitmaps are recycled in the finally block on every path.
     */
    private void processCapturedSelfie(File tempFile, String title, double latitude, double longitude, String capturedLocationText, Promise promise) {
        if (tempFile == null || !tempFile.exists()) {
            promise.reject("FILE_NOT_FOUND", "Captured image file does not exist");
            return;
        }

        Bitmap originalBitmap = null;
        Bitmap watermarkedBitmap = null;
        try {
            // First decode bounds only to get image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth
            // and outHeight.
            BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);

            int photoWidth = options.outWidth;
            int photoHeight = options.outHeight;

            // Calculate safe inSampleSize to avoid OOM (target max dimension: 1080 px)
            int inSampleSize = 1;
            int targetMax = 1080;
            // Doubles the sample size until both sides fit within 1080. For a 4000x3000 photo, 1
            // gives 4000 and 2 gives 2000, both still too large, while 4 gives 1000x750, so
            // inSampleSize becomes 4. If the bounds decode fails, both sizes stay 0 and the loop
            // stops at 1.
            while (photoWidth / inSampleSize > targetMax || photoHeight / inSampleSize > targetMax) {
                inSampleSize *= 2;
            }

            // Decode actual bitmap sampled down
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            options.inPreferredConfig = Bitmap.Config.RGB_565; // Halves memory footprint vs ARGB_8888
            // Returns null for an unreadable or empty file instead of throwing; the next check
            // turns that into DECODE_ERROR.
            originalBitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);

            if (originalBitmap == null) {
                promise.reject("DECODE_ERROR", "Could not decode captured photo");
                return;
            }

            // Re-orient if needed (e.g. EXIF orientation tag)
            int rotation = getExifRotation(tempFile.getAbsolutePath());
            // Camera apps often store sensor-oriented pixels plus an EXIF orientation tag, so the
            // rotation is baked into the pixels before drawing the card along the bottom edge.
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // With a 90 or 270 degree rotation, the new bitmap has width and height swapped
                // relative to the decoded one.
                Bitmap rotated = Bitmap.createBitmap(originalBitmap, 0, 0,
                        originalBitmap.getWidth(), originalBitmap.getHeight(),
                        matrix, true);
                // The rotated copy is separate from the source, so the source can be released
                // immediately.
                originalBitmap.recycle(); // Save heap
                originalBitmap = rotated;
            }

            // Date and Time formatting for Philippine Timezone
            java.text.SimpleDateFormat dateTimeSdf = new java.text.SimpleDateFormat("MMMM d, yyyy h:mm:ss a", Locale.ENGLISH);
            // Each of the four formatters is pinned to Asia/Manila with English month and AM/PM
            // names, independent of the device zone and locale.
            dateTimeSdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Manila"));
            String dateTimeStr = dateTimeSdf.format(new java.util.Date());

            java.text.SimpleDateFormat timeSdf = new java.text.SimpleDateFormat("h:mm a", Locale.ENGLISH);
            timeSdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Manila"));
            String timeStr = timeSdf.format(new java.util.Date());

            java.text.SimpleDateFormat dateSdf = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            dateSdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Manila"));
            String dateStr = dateSdf.format(new java.util.Date());

            java.text.SimpleDateFormat dateDisplaySdf = new java.text.SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
            dateDisplaySdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Manila"));
            String dateDisplayStr = dateDisplaySdf.format(new java.util.Date());

            // Reverse geocode location if no usable location text was provided
            String locationText = capturedLocationText;
            // The caller's text is replaced only when it is null, blank, or equals the placeholder
            // "Location Not Available", ignoring case.
            if (locationText == null || locationText.trim().isEmpty() || locationText.equalsIgnoreCase("Location Not Available")) {
                locationText = reverseGeocode(latitude, longitude);
            }

            // Apply geotag watermark
            watermarkedBitmap = burnGeotagWatermark(originalBitmap, title, dateDisplayStr, timeStr, latitude, longitude);

            // Recycle input bitmap immediately to save heap
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                // The watermarked result is an independent ARGB copy, so the source bitmap is no
                // longer needed.
                originalBitmap.recycle();
                originalBitmap = null;
            }

            // Save watermarked result to cache directory
            File attendanceDir = new File(reactContext.getCacheDir(), "attendance");
            if (!attendanceDir.exists()) {
                attendanceDir.mkdirs();
            }

            String timestamp = String.valueOf(System.currentTimeMillis());
            // A title containing "out" in any case yields an attendance_out_ file name; anything
            // else is treated as a time-in.
            String prefix = title.toLowerCase().contains("out") ? "attendance_out_" : "attendance_in_";
            String fileName = prefix + timestamp + ".jpg";
            File finalFile = new File(attendanceDir, fileName);

            // JPEG quality 85 is used both for the saved file and for the Base64 copy below, so
            // the two encodings hold the same data.
            FileOutputStream fos = new FileOutputStream(finalFile);
            watermarkedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();

            // Convert to base64
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // Re-encodes to memory instead of reading the saved file back, producing the same
            // bytes for the data URI.
            watermarkedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteStream);
            byte[] imageBytes = byteStream.toByteArray();
            // NO_WRAP keeps the Base64 text on one line, as a data URI requires.
            String base64Str = "data:image/jpeg;base64," + Base64.encodeToString(imageBytes, Base64.NO_WRAP);
            byteStream.close();

            // Delete temp file
            tempFile.delete();

            // Build result map
            WritableMap resultMap = Arguments.createMap();
            resultMap.putString("uri", "file://" + finalFile.getAbsolutePath());
            resultMap.putString("base64", base64Str);
            resultMap.putString("fileName", fileName);
            resultMap.putString("title", title);
            resultMap.putString("date", dateStr);
            resultMap.putString("time", timeStr);
            resultMap.putString("dateTime", dateTimeStr);
            resultMap.putString("location", locationText);
            resultMap.putDouble("latitude", latitude);
            resultMap.putDouble("longitude", longitude);

            // The resolved map holds the file name, URI, data URI, title, Manila date and time
            // strings, the location text and the raw coordinates.
            promise.resolve(resultMap);

        } catch (OutOfMemoryError oom) {
            // Caught separately because OutOfMemoryError is an Error, not an Exception, and would
            // otherwise escape the worker thread uncaught.
            Log.e(TAG, "Out of memory processing selfie: " + oom.getMessage(), oom);
            promise.reject("OUT_OF_MEMORY", "Device memory is low. Please try capturing the photo again.");
        } catch (Exception e) {
            Log.e(TAG, "Error processing selfie: " + e.getMessage(), e);
            promise.reject("PROCESS_ERROR", "Failed to process and watermark selfie: " + e.getMessage());
        } finally {
            // Release bitmap memory
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                // Covers early returns and exceptions; on the success path originalBitmap is
                // already null and only the watermarked bitmap remains to be released.
                originalBitmap.recycle();
            }
            if (watermarkedBitmap != null && !watermarkedBitmap.isRecycled()) {
                watermarkedBitmap.recycle();
            }
        }
    }

    /**
     * Loads the location pin marker bitmap
     */
    private Bitmap getPlaceMarkerBitmap() {
        // Tries the APK asset first; a missing asset or decode failure falls through to the
        // embedded copy below.
        try {
            java.io.InputStream is = reactContext.getAssets().open("images/place_marker.png");
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            if (bmp != null) return bmp;
        } catch (Exception e) {
            // Ignore asset failure
        }

        // Fallback to embedded base64 place_marker.png if asset fails
        try {
            String base64Data = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAACXBIWXMAAAsSAAALEgHS3X78AAAPBklEQVR4nO1aaWwb6Xke3pe8sTcuaje72Oi2TlIHyZkhZQdOsnXTdAsUcVvkaIAkQDZtjQDr5Mcu0ArYpL+6QfIjTbtu3BS79UVZq/ugKIui7puSLB/r9bG2JOqm7LUkSprhPMX3cWhzrdO7puwWfoHXHEKcmfd53vP7PjPMc3kuz2WnBAyjxFFG5T3EqImS60e/FzOMkvn/JC6GUbmOMqrHvo+QU/x/mAzXI968doTR+XnGMsgpvzfEqt4eZBUn/HbVaT+rPj3Aqk70sapf+O3K73ZbGYv3FUYfvQ8Mo/gsBD41AcMoimXPkeshG8MOs4rfDnGqayO8SrxepMKNIhVu0k811etFalxzqvGhU41BTi30suprvazqt302NUueIT9L+cynB0iOywZftDGvXuQVvssOpXSrSIWrThWGeJU0yKmEQVYl+Fk11YEY7WfVQh+nkYZ5DT50auDnNVKPXeXrsqlelZ+vIO9gnkWBHKYfFTEvD7OK0utOJa47VRjmVOEhTiUM8SpxkKMEwM+pqQ7EaD9VDXo5jdTLacK9rEboYTXhEacWww4tumzq055C5mXyjmcuJSAbNMgx37zMK6c/LlLiIqcUhiPApSFehSFOBQJ+UAbvXwd8n6y9snYTZbVij10rXHZo0ctqptptqj+n72SeERJcMvhhVnnsI6dSuupQSkOc8iHwdcAPbAN8D6el2s1q0cVqpS67VujjtNIAp0ObVXcs9t1PTSB7YZhjjt8qUmKEU4pDnDI8HAXOR4FvHvZrwWvQw0bAywRQ7bTrxG5WJw47dGiza994qiS45BePsMx3bjiVGOGV4vAj4D9L2Md6PhZ8F6tDJ6tDO6uTOlmdOMDr0GrVfPupkAC5El+0MeYPHYpPLvFKAnZd8I/nee36npfBd8jazurC5Hsvr7/XatOYY23aCVGQf4oZRn3VoWi5UUTAK8XHCfu+jcKe2xh8lIB2WdvseqHfoUc3p2sl02asbTtS8S87lP/48UEKXtgs7Nfz/IBDhwGnHv2y9jkN6HUYtvT8QwL0aGP1aLXrBb9DT2rD3+9IKkBm2G9mdl/hFTevOJQEdHit51Xrgh9w6NHLqtGSzaAxg0F9ZkQbMhh4sxh02TXo5g2bgm+Lgmf1aLHrw12sHh2s/kaZmdkda2N8CDgaYfgKz7xOqv4QpxK3KngRr6vR79BRkPWFBrT95AhGTvwSNyrfw42K93Hx3X9B6+tHUFNggCeTQRdv2NTzUQJa7Xq02PRCP29Ah03341gb4yqXeWXrR04KOOL9rXKe16E+g0Hb60cwfWkAq5KEMAApRgVJwtSlAfhe/zNUHWDQzuk/lfMPwj4WPCXAIHZzBnTYdb64goZcZS9zTPYlXrUie56OtuuB748BX5fBwP/OzyFIEaDLoSUsLy3KKl+HQhAlif6m719/jsoMBu28YU3Yx4L32Q1othsk8umzG1a9hZrsWFufqHgPMWryecWh/DFZ3AyS8N+i4Pmdeprr3W99n3p8ZTlEwa6sLGNlZWWN0r+FQvS37W9+H7UHGHQ4TGvDnioFTdVrM4i9vBEtVsNPYm19ogI5ty7yiv+6eVCFQZYubjYseP28Fp0FDNxf/RI+mRrHqihSz68H/FMkhJYgiCK9p/rwy/AWqNDGGTYE30zUZhAIAT674WTcugHk6joczX9KwPoTHunvA04D9f7Qb96kOR5aXNgSfFRDi4v0noFfv4WqdAbtjoSNwdMIMIqdnAleu7Ej1tYnDv4OyxiGOOW1yw7q9fCmEx6vRX0ug0CPFyKwLe/HRgFJg7EuL8rNSrSyBgp8XfB2I5rsxnAbZySpcH0kk9E+cRIgP6yDZV70s6qJEZ56PbzhhMdr0W1Twn3wRczfvk4L2/JyaPsELC/Te+bHbqOS24PmQg1aWOO64KMEkL9fsBkC9ewLL8aNgL4CZq+fVU1f5ClgaaPZnhDQZWXg+dp+3A3cgRCWHp+AsIR7kwFUHvxjeAseErAOeEqAL0LApLcgYW/cCPCbmd1+TjVKCBiQI2DdhQ2JALsaddwuzF2/DIGmwOMQEKL3zN78EOXWXWi26kAAbgAeF+QI8NhMY56CPV+IGwEoYDQDrGrkkkONflYd3mxVR2b72kwGt9znaT6Tfr9tApaWaBG8WX8eZZkMWjjTZuDRaDeGWzkTPDbj1biNwpCHi0FW6Sa7t/2sWtxsSUsIaMxk0HH8byMELC4+Vhcg97T87NuoPsCghU/YEDwlwGYS27kEXLAaG4iNcdk9htxb/ZzqV9eKCAEaYdMlLadDp12DKosGgd4WCmg7rTC0sEC9P9bjw3mzjlT2zcHbTfBYTUIXn4BGm/FXsbbGhYCLdtVfXXFq0MdqxK12crp5PZpyGbj/Mhf3Z6ciJCwsyPUgZhpcXqatjxBEfkN+W/1aLupyFPBF+vuG4BttJjRYTeFWllwbvhX3QWjEyuzzc+oZP089Lm21k9PlMMCdxcB9tBBzN69S79KpUAZN54PlFTr9QS58Nd+yojKTgY9PgPdhr3807CPgbSapyW5Ck8047bUa98Xa+uRJKJbrAK8+RaKgh9WIG+3kRPfwyIqu02FAQw6DSn4vBn/3NoK3r2NZEGilp0OSIGDu9nX4/+1tlHF7UZO9uecvyJ6XvU/zv8lmPBVrY1zEJYfWgF319SGe7Ntrw9vcw0MHmdULNXS0reR2o/G7DrS+8ddoeeNv4PmOE+XsHpSlMWgs0G4r7D2ykvD3kjpQaPparI1xE0RnAl7jGSEnNnatuBX4B0tazoB2hwk+qwaeHIYuk2szGLhzGHgLtZFqzxofB7zYyhLvJzTEfTcoKtEQ6+bUBwc4bbib1YbpwcU29vAerukNIH27jU9AK5+wZZ+PDfsH4G0mqcFmCjfZE8Jua8LBWNviLpBf1M9pfn3ZSYBrV7u2sYf36GbGJrP9ugXPE6Num2m1g99Fhp/f7PjZAORQqyxgjH2ctouc1HTYdULndvbwNlrSbqPgRcHXW01CK7eL/K3z3QLGGGvTjkmxPG21FuqS+ljtbXJS027XCWu2rj8H+EdznnreahJ9LAV/u7pQlxRry46LSz6QaC7U5PWy2gmy/9dm14nxBN9sT8AFW8JktVVjibXhqR+Qeq0aSw+nnejlKFjxSYT9GvDU8wkT5YXGvGfidDgqUUParBpLF6ub6OH1aLXphc/kedtG4BMo+Gqr0RI9mmOeJfHKO7GNrCafkNDN6eGz6cXPW/Cinm+yGSdrZc/HZdf3SUaCp1CT18HqJ7s4umMrfq6cl8M+Cv6p5/x2V40yCROdkc1K8fOAj4b9M5PzmwqgOHbsmI5c1nJftLbZ9VMdnIGEt7Tdgldn2yWRat9oN02XWL9YSJ5FnwnsbK/fthQXKw95vWqGeWhgtDe7nXsLvFbDXJtVi0Y2Qdqq4BHw3kI93IXGuXJ+X+GaPk9IKPaqnw0yiqFkgE8NITm1sy/lNARfy62f/ee8qrGypCax/chJb7D2K19CS75K8tAJbv2wr2O/gKY8jVR+6CUc/l1j8KWqxfbMMx+XpZQE/inZNflayvujL615P9GnCF5BLi3N91It7uCbZnew1Vw/u5DXHEJ+Wxh5vhUUXFhAqlfAn570oebgPvgK1GhgX1gDvp59AU35GpQ79+PwvzfhldolZFXN4UDNfRyoXZDSK4JIOTe6kHJ2tDXx7PibSadGUyOGQMEcde1wbUCE9Vzv/ew8T7Ak78Ld5cIOCfktK5LFM4/c+lkxt25GyKmbEXPqZkVLZUBKaQzh1ZMtqDq4H835arjZFx563k49j/KiP8Hh//Diy9X3kem6LaWfD4hp58fF1JLx1TTXaDi1ZAJpFUEpreo+Us4FQkmnbpe8dHaCngjvXCQg4nWze+YfCprvrxZ2hpHXeDdscc8J5oY50VI/K5nr50A0t26Wak7tLMyVAaR4Qvj6SR+qnPvgzSPnBrtRx+1BU74a5UX7cfhdH75ccx+ZJaNIL51A+vkA1bSScaS5xpF6bkxKOTcmJJ8dFVLOjYdTK+4i+dzEauL7t+h/kYl7XTjqAg21vMbgX1i7wsj3fhK2NMwJeZ45Ka8hCAtRdwS8uX72IQE1M1QJCcmeJbz6n15UFO1HezZDlYD/6gkvEmsXkHn+Dg58MIH00sBaAiIkIOUs0dFw8unbQvLZ8XBKWRCJ//PxN6mRrjimw1FECLB1rf6BEJDnmVvNb5xHnieITQmojRCQXTOD3IoAUtyL+MofOvHLH34Pv/jh3+HQyQ4k1d5HVukYBb9NApbg8NNJp51eJUTkFI69e1cI4A9oZ+j7B5h4d5mR13lCgO1g3Hqj4N4kIP/3q4WwLwE4G45tAfj7AwhgPwG6k+n2P0c0wY48+D82wD9yH/g/P90w9wzG7yMAAAAASUVORK5CYII=";
            // Base64.DEFAULT decoding accepts the single-line PNG text embedded above.
            byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
            // Each call returns a fresh bitmap, which the caller recycles after drawing. Null from
            // both sources makes the caller draw a vector pin instead.
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Downloads the 3x3 Google Maps tiles around the location and crops a destWidth x destHeight area centered on it
     */
    private Bitmap fetchGoogleMapTile(double latitude, double longitude, int destWidth, int destHeight) {
        // Exactly 0,0 is treated as "no fix", and the caller falls back to the drawn grid.
        if (latitude == 0 && longitude == 0) return null;
        // Zoom is fixed at 15 for every map.
        int zoom = 15;
        try {
            // Convert coordinates to Slippy Map tile coordinates
            double n = Math.pow(2.0, zoom);
            // Web Mercator tile math: x grows linearly with longitude. At zoom 15 there are 32768
            // tiles across, so longitude 120.0 gives 300/360*32768 = 27306.67, meaning tile 27306,
            // two thirds of the way across.
            double tilePosXDouble = (longitude + 180.0) / 360.0 * n;
            // The y coordinate uses the Mercator projection, ln(tan(lat) + sec(lat)). It runs from
            // 0 at the northern map edge to n at the southern edge, with latitude 0 at n/2.
            double tilePosYDouble = (1.0 - Math.log(Math.tan(Math.toRadians(latitude)) + 1.0 / Math.cos(Math.toRadians(latitude))) / Math.PI) / 2.0 * n;

            // The integer part picks the tile holding the point; the fractional part, used later,
            // is its position inside that tile.
            int baseTileX = (int) Math.floor(tilePosXDouble);
            int baseTileY = (int) Math.floor(tilePosYDouble);

            // Stitch 3x3 tiles of 512px each (1536x1536)
            Bitmap stitchedBitmap = Bitmap.createBitmap(512 * 3, 512 * 3, Bitmap.Config.RGB_565);
            // The 1536x1536 canvas holds a 3x3 block of 512-pixel tiles with the base tile in the
            // middle. Any tile that fails stays unpainted.
            Canvas stitchCanvas = new Canvas(stitchedBitmap);
            // Records whether at least one tile succeeded, so a fully failed download can fall
            // back instead of returning a blank crop.
            boolean downloadedAny = false;

            // Sends nine sequential requests, each allowed up to 2500 ms to connect and 2500 ms
            // per read, so a slow network can hold up the worker thread for a long time.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    // Neighbour indices are not wrapped or clamped, so near the map edges they can
                    // fall outside the valid tile range; such requests simply fail and are
                    // skipped.
                    int tx = baseTileX + dx;
                    int ty = baseTileY + dy;
                    HttpURLConnection connection = null;
                    try {
                        // Google Maps tile URL scale=2
                        String urlString = String.format(
                            java.util.Locale.US,
                            "https://mt1.google.com/vt/lyrs=m&x=%d&y=%d&z=%d&scale=2",
                            tx, ty, zoom
                        );
                        java.net.URL url = new java.net.URL(urlString);
                        connection = (HttpURLConnection) url.openConnection();
                        // Short timeouts bound the wait for each tile, since all nine are fetched
                        // one after another.
                        connection.setConnectTimeout(2500);
                        connection.setReadTimeout(2500);
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0");

                        int responseCode = connection.getResponseCode();
                        // Only HTTP 200 bodies are decoded; other status codes leave the cell
                        // empty.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            java.io.InputStream is = connection.getInputStream();
                            Bitmap tileBitmap = BitmapFactory.decodeStream(is);
                            is.close();
                            if (tileBitmap != null) {
                                // Draw tile onto stitched bitmap
                                // (dx+1) * 512 because each tile is 512px at 2x scale (256px base)
                                float left = (dx + 1) * 512.0f;
                                // dx and dy run from -1 to 1, so dx + 1 and dy + 1 map the tiles
                                // to cells 0, 1 and 2 of the 3x3 grid.
                                float top = (dy + 1) * 512.0f;
                                stitchCanvas.drawBitmap(tileBitmap, left, top, null);
                                // Each tile is released right after it is copied, so at most one
                                // decoded tile is held at a time.
                                tileBitmap.recycle();
                                downloadedAny = true;
                            }
                        }
                    } catch (Exception e) {
                        // Gracefully ignore individual tile failure
                    } finally {
                        // Disconnects on every path, including failed decodes and exceptions.
                        if (connection != null) connection.disconnect();
                    }
                }
            }

            // When every request failed, the stitched bitmap is released and null signals the
            // caller to draw the offline grid.
            if (!downloadedAny) {
                stitchedBitmap.recycle();
                return null;
            }

            // Calculate crop X,Y offsets centered on cursor pin location in stitched map
            float tileOffsetX = (float) (512.0 * (tilePosXDouble - baseTileX)); // offset from left edge of stitched canvas
            float tileOffsetY = (float) (512.0 * (tilePosYDouble - baseTileY)); // offset from top edge of stitched canvas

            // Cursor pin physical tip target center:
            float pinTargetX = 512.0f + tileOffsetX; // (dx+1) where dx=0 (base tile)
            // Adding 512 shifts into the central cell, so the coordinate lands at (512 + offset)
            // in the stitched image, for example x = 853.3.
            float pinTargetY = 512.0f + tileOffsetY;

            // Crop target source parameters
            int cropX = (int) Math.max(0, pinTargetX - destWidth / 2.0f);
            int cropY = (int) Math.max(0, pinTargetY - destHeight / 2.0f);

            // Bounds safety
            if (cropX + destWidth > stitchedBitmap.getWidth()) cropX = stitchedBitmap.getWidth() - destWidth;
            if (cropY + destHeight > stitchedBitmap.getHeight()) cropY = stitchedBitmap.getHeight() - destHeight;

            // Extract cropped bitmap
            Bitmap croppedBitmap = Bitmap.createBitmap(stitchedBitmap, cropX, cropY, destWidth, destHeight);
            stitchedBitmap.recycle();

            return croppedBitmap;
        } catch (OutOfMemoryError oom) {
            // An allocation failure while stitching is logged and turned into null, so the
            // watermark still gets the vector fallback.
            Log.w(TAG, "Tile download out of memory, using vector fallback: " + oom.getMessage());
            return null;
        } catch (Exception e) {
            Log.w(TAG, "Tile download error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Draws the geotag card (map, marker and text lines) over a copy of the photo
     */
    private Bitmap burnGeotagWatermark(Bitmap photo, String title, String date, String time, double latitude, double longitude) {
        // Draws the photo onto a new ARGB_8888 bitmap and adds the bottom card on top. The card
        // holds the map box with marker and "MAP" badge on the right, and five text lines on the
        // left. The input bitmap is left untouched, and the caller recycles it afterwards.
        int photoWidth = photo.getWidth();
        int photoHeight = photo.getHeight();

        // Create mutable canvas bitmap
        Bitmap resultBitmap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
        // A new bitmap is needed because the decoded photo is RGB_565 and may be immutable, while
        // the card uses alpha blending.
        Canvas canvas = new Canvas(resultBitmap);

        // Draw original photo
        canvas.drawBitmap(photo, 0, 0, null);

        // Calculate card scales based on photoWidth (base sizes calibrated for W=411)
        float scale = photoWidth / 411.0f;
        // All card sizes are design values for a 411-pixel-wide image scaled by width. A
        // 1000-pixel photo gives scale 2.433, so the card is about 243 pixels tall.
        float cardHeight = 110 * scale;
        // The card is anchored to the bottom edge and spans the full width, so its height depends
        // only on the photo width.
        float cardTop = photoHeight - cardHeight;

        // 1. Draw dark semi-transparent background
        Paint bgPaint = new Paint();
        // Alpha 140 out of 255 is about 0.55 opacity, over a dark slate color.
        bgPaint.setColor(Color.argb(140, 15, 23, 42)); // rgba(15, 23, 42, 0.55)
        canvas.drawRect(0, cardTop, photoWidth, photoHeight, bgPaint);

        // Draw top border
        Paint borderPaint = new Paint();
        borderPaint.setColor(Color.argb(51, 255, 255, 255));
        float borderHeight = 1 * scale;
        // Math.max keeps the top border at least one pixel tall on small images where the scale
        // falls below 1.
        canvas.drawRect(0, cardTop, photoWidth, cardTop + Math.max(1, borderHeight), borderPaint);

        // 2. Draw map tile box on the right
        float mapBoxPadding = 14 * scale;
        // At scale 1 the map box is 108x84 pixels, 14 pixels in from the right edge and from the
        // card top.
        float mapBoxWidth = 108 * scale;
        float mapBoxHeight = 84 * scale;
        float mapBoxLeft = photoWidth - mapBoxPadding - mapBoxWidth;
        float mapBoxTop = cardTop + mapBoxPadding;
        float mapBoxRight = mapBoxLeft + mapBoxWidth;
        float mapBoxBottom = mapBoxTop + mapBoxHeight;

        RectF mapBoxRectF = new RectF(mapBoxLeft, mapBoxTop, mapBoxRight, mapBoxBottom);
        float cornerRadius = 8 * scale;

        // Truncation means the downloaded crop can be up to one pixel smaller than the float box;
        // drawing into the RectF stretches it to fill.
        int mapWidth = (int) mapBoxWidth;
        int mapHeight = (int) mapBoxHeight;
        // This call can block on the network; it runs on the worker thread started by the activity
        // listener.
        Bitmap googleMapTile = fetchGoogleMapTile(latitude, longitude, mapWidth, mapHeight);
        Path clipPath = new Path();
        clipPath.addRoundRect(mapBoxRectF, cornerRadius, cornerRadius, Path.Direction.CW);

        // The rounded clip stays active for the map, the marker and the badge, and is released by
        // restore before the border is stroked.
        canvas.save();
        canvas.clipPath(clipPath);

        // The map crop is recycled right after drawing, since only the canvas pixels are needed
        // afterwards.
        if (googleMapTile != null) {
            // Draw the map crop into the box bounds
            canvas.drawBitmap(googleMapTile, null, mapBoxRectF, null);
            googleMapTile.recycle();
        } else {
            // Draw fallback map grid (fallback if offline)
            Paint mapBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The offline fallback is a dark fill with two horizontal and two vertical lines at
            // 35% and 70% of the box, plus a tinted rounded patch in the bottom-right corner.
            mapBgPaint.setColor(Color.parseColor("#1E293B"));
            canvas.drawRect(mapBoxRectF, mapBgPaint);

            Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gridPaint.setColor(Color.parseColor("#334155"));
            // The stroke is 6% of the box height but never below 2 pixels.
            float mapStrokeWidth = Math.max(2.0f, mapBoxHeight * 0.06f);
            gridPaint.setStrokeWidth(mapStrokeWidth);

            canvas.drawLine(mapBoxLeft, mapBoxTop + mapBoxHeight * 0.35f, mapBoxRight, mapBoxTop + mapBoxHeight * 0.35f, gridPaint);
            canvas.drawLine(mapBoxLeft, mapBoxTop + mapBoxHeight * 0.7f, mapBoxRight, mapBoxTop + mapBoxHeight * 0.7f, gridPaint);
            canvas.drawLine(mapBoxLeft + mapBoxWidth * 0.35f, mapBoxTop, mapBoxLeft + mapBoxWidth * 0.35f, mapBoxBottom, gridPaint);
            canvas.drawLine(mapBoxLeft + mapBoxWidth * 0.7f, mapBoxTop, mapBoxLeft + mapBoxWidth * 0.7f, mapBoxBottom, gridPaint);

            Paint roadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            roadPaint.setColor(Color.argb(140, 2, 132, 199));
            canvas.drawRoundRect(new RectF(mapBoxRight - mapBoxWidth * 0.3f, mapBoxBottom - mapBoxHeight * 0.35f, mapBoxRight, mapBoxBottom), 8, 8, roadPaint);
        }

        // Draw place_marker image overlay with its bottom tip at the map center
        Bitmap markerBitmap = getPlaceMarkerBitmap();
        // The marker is a square 28 pixels wide at scale 1, placed so its bottom edge sits on the
        // box center, where the crop put the coordinate.
        if (markerBitmap != null) {
            float markerWidth = 28 * scale;
            float markerHeight = markerWidth; // Square marker
            float centerX = mapBoxLeft + mapBoxWidth / 2.0f;
            // Subtracting the full marker height puts the rectangle's bottom, the pin tip, exactly
            // at the vertical center of the map box.
            float centerY = mapBoxTop + mapBoxHeight / 2.0f - markerHeight; // bottom tip exactly at center
            RectF markerRectF = new RectF(
                centerX - markerWidth / 2.0f,
                centerY,
                centerX + markerWidth / 2.0f,
                centerY + markerHeight
            );
            canvas.drawBitmap(markerBitmap, null, markerRectF, null);
            // The marker bitmap is freshly decoded on each call, so it is safe to recycle here.
            markerBitmap.recycle();
        } else {
            // Draw a vector pin marker
            float centerX = mapBoxLeft + mapBoxWidth / 2.0f;
            // The vector pin is a downward triangle under a circle. Its size comes from the box
            // height, with the anchor nudged up by 5% of the box height.
            float centerY = mapBoxTop + mapBoxHeight / 2.0f - mapBoxHeight * 0.05f; // slight upward shift for standard icon anchor
            float pinSize = mapBoxHeight * 0.16f; // rasterized marker size inside map tile

            // Pin fill color (red #EF4444)
            Paint pinBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pinBgPaint.setColor(Color.parseColor("#EF4444"));

            Path drawnPath = new Path();
            // The triangle tip sits 1.3 pin sizes below centerY; the circle drawn next covers the
            // triangle's wide top edge.
            drawnPath.moveTo(centerX, centerY + pinSize * 1.3f);
            drawnPath.lineTo(centerX - pinSize * 0.75f, centerY);
            drawnPath.lineTo(centerX + pinSize * 0.75f, centerY);
            drawnPath.close();
            canvas.drawPath(drawnPath, pinBgPaint);
            canvas.drawCircle(centerX, centerY - pinSize * 0.1f, pinSize, pinBgPaint);

            // Draw marker white center dot
            Paint pinDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pinDotPaint.setColor(Color.WHITE);
            canvas.drawCircle(centerX, centerY - pinSize * 0.1f, pinSize * 0.4f, pinDotPaint);
        }

        // Fonts loading
        Typeface defaultFont = Typeface.DEFAULT;
        Typeface boldFont = Typeface.DEFAULT_BOLD;
        // If either font asset cannot be loaded, the exception is swallowed and the default
        // typefaces stay in effect.
        try {
            defaultFont = Typeface.createFromAsset(reactContext.getAssets(), "fonts/century-gothic-semi-bold.ttf");
            boldFont = Typeface.createFromAsset(reactContext.getAssets(), "fonts/century-gothic-bold.ttf");
        } catch (Exception e) {
            // Ignore font asset fail
        }

        // Draw Map Pin badge "MAP"
        float badgeWidth = 29 * scale;
        // The badge sits inside the clipped box, in its bottom-right corner, 4 by 3 pixels in from
        // the edges at scale 1.
        float badgeHeight = 12 * scale;
        float badgeLeft = mapBoxRight - badgeWidth - 4 * scale;
        float badgeTop = mapBoxBottom - badgeHeight - 3 * scale;
        RectF badgeRectF = new RectF(badgeLeft, badgeTop, badgeLeft + badgeWidth, badgeTop + badgeHeight);
        
        Paint badgeBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgeBgPaint.setColor(Color.argb(195, 15, 23, 42)); // translucent dark slate
        canvas.drawRoundRect(badgeRectF, 3 * scale, 3 * scale, badgeBgPaint);

        Paint badgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgeTextPaint.setColor(Color.WHITE);
        badgeTextPaint.setTypeface(boldFont);
        badgeTextPaint.setTextSize(8 * scale);
        badgeTextPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics bfm = badgeTextPaint.getFontMetrics();
        // Uses the font's top and bottom metrics to center the text vertically in the badge, then
        // lifts it by one scaled pixel.
        float bTextY = badgeTop + (badgeHeight - bfm.top - bfm.bottom) / 2.0f - (1 * scale);
        canvas.drawText("MAP", badgeLeft + badgeWidth / 2.0f, bTextY, badgeTextPaint);

        // Restore clip to draw map tile border
        canvas.restore();

        // Draw map tile stroke border
        Paint mapStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Stroked after the restore, so the full stroke width draws over the clip edge instead of
        // being cut in half.
        mapStrokePaint.setStyle(Paint.Style.STROKE);
        mapStrokePaint.setColor(Color.argb(102, 255, 255, 255)); // translucent white
        mapStrokePaint.setStrokeWidth(Math.max(1.0f, 1.5f * scale));
        canvas.drawRoundRect(mapBoxRectF, cornerRadius, cornerRadius, mapStrokePaint);

        // 3. Draw text overlay lines
        String overlayTitle = title.toLowerCase().contains("out") ? "Time Out" : "Time In";

        // Every text line uses the same paint, so all five share one size and typeface.
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(defaultFont);
        textPaint.setTextSize(12 * scale);

        // The font metrics let the text block be centered vertically inside the card.
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        float lineSpacing = 18 * scale;
        // The block spans one line height plus four spacings, covering the five baselines from the
        // title down to the time.
        float contentHeight = lineHeight + (lineSpacing * 4);
        float cardCenterY = cardTop + (cardHeight - contentHeight) / 2.0f;
        // The ascent is negative, so subtracting it moves the first baseline down by the glyph
        // height, putting the top of the title text at cardCenterY.
        float baselineAnchor = cardCenterY - fm.ascent;

        // Text vertical coordinates
        float titleBaseline = baselineAnchor;
        float latBaseline = baselineAnchor + lineSpacing;
        float lngBaseline = baselineAnchor + lineSpacing * 2;
        float dateBaseline = baselineAnchor + lineSpacing * 3;
        float timeBaseline = baselineAnchor + lineSpacing * 4;

        // Text starts 15 pixels from the left at scale 1, left of the map box. Long values are not
        // wrapped or clipped.
        float leftTextX = 15 * scale;

        canvas.drawText(overlayTitle, leftTextX, titleBaseline, textPaint);
        // Locale.US forces a dot decimal separator. Coordinates print with six decimals whatever
        // the device locale.
        canvas.drawText(String.format(Locale.US, "Latitude: %.6f", latitude), leftTextX, latBaseline, textPaint);
        canvas.drawText(String.format(Locale.US, "Longitude: %.6f", longitude), leftTextX, lngBaseline, textPaint);
        canvas.drawText("Date: " + date, leftTextX, dateBaseline, textPaint);
        canvas.drawText("Time: " + time, leftTextX, timeBaseline, textPaint);

        return resultBitmap;
    }

    /**
     * Turns the EXIF orientation tag into a clockwise rotation in degrees. Mirrored, missing or
     * unknown orientations return 0, and a file that cannot be read also returns 0.
     */
    private int getExifRotation(String filePath) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are handled; the flip and transpose values fall to the
            // default and leave the image unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Returns a place name built from the first geocoder result, or a formatted fallback string;
     * it never returns null. The Geocoder call can block, and here it runs on the worker thread.
     */
    private String reverseGeocode(double latitude, double longitude) {
        // Exact 0,0 is treated as "no fix", matching the map tile check, and returns a fixed
        // message without calling the geocoder.
        if (latitude == 0 && longitude == 0) return "Location Coordinates Unavailable";
        try {
            Geocoder geocoder = new Geocoder(reactContext, Locale.getDefault());
            // At most one result is requested. An IOException from an unreachable backend is
            // caught below and logged.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                StringBuilder sb = new StringBuilder();
                // Assembles "sublocality, locality, admin area" and uses the sub-admin area only
                // when the locality is missing. Each part is added only when non-null.
                if (address.getSubLocality() != null) {
                    sb.append(address.getSubLocality()).append(", ");
                }
                if (address.getLocality() != null) {
                    sb.append(address.getLocality()).append(", ");
                } else if (address.getSubAdminArea() != null) {
                    sb.append(address.getSubAdminArea()).append(", ");
                }
                if (address.getAdminArea() != null) {
                    sb.append(address.getAdminArea());
                }
                // When the admin area is missing, the text ends in ", ". Trimming leaves a
                // trailing comma, which the next step removes; "Makati, " becomes "Makati".
                String result = sb.toString().trim();
                if (result.endsWith(",")) {
                    result = result.substring(0, result.length() - 1);
                }
                // If a result came back but all parts were null, plain coordinates with five
                // decimals are returned instead of an empty string.
                return result.isEmpty() ? String.format(Locale.US, "%.5f, %.5f", latitude, longitude) : result;
            }
        } catch (Exception e) {
            Log.w(TAG, "Reverse geocoding failed: " + e.getMessage());
        }
        // Reached when the geocoder returns no result or throws; the fallback is labelled
        // coordinates with five decimals.
        return String.format(Locale.US, "Lat: %.5f, Lng: %.5f", latitude, longitude);
    }
}
