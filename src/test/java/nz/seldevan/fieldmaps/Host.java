/*
 * Plays the host's part for MainActivity under Robolectric, for the tests and the start alike:
 * Android's part (permissions, GPS fixes, compass readings, pickers and the camera answering, the
 * services the app starts) through Robolectric's shadows, and the page's part through the bridge
 * object the activity registers and the scripts it sends back. Nothing of the app's own logic is
 * here.
 */
package nz.seldevan.fieldmaps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

final class Host {
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final ShadowRecordingWebView page;
    ServiceController<TrackRecordingService> service;
    ShadowActivity.IntentForResult started;
    private final Object bridge;
    private int startId, documents, requests;
    private String lastId;

    Host(boolean grant) throws Exception {
        if (grant) shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
        webView = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
        page = Shadow.extract(webView);
        bridge = page.getJavascriptInterface("SeldevanAndroid");
        settle();
    }

    /** Posts a message to the bridge as the page does, and lets the app work until it is idle. */
    void post(String message) throws Exception {
        Method method = bridge.getClass().getMethod("postMessage", String.class);
        method.setAccessible(true);
        method.invoke(bridge, message);
        settle();
    }

    /** Calls a bridge method as the page does and returns the result event's detail. */
    JSONObject call(String method, JSONObject args) throws Exception {
        lastId = "r" + ++requests;
        post(new JSONObject().put("id", lastId).put("method", method).put("args", args).toString());
        return result();
    }

    /** The result event of the last call, or null while it has none. */
    JSONObject result() throws Exception {
        for (JSONObject result : events("seldevan-native-result")) {
            if (lastId.equals(result.getString("id"))) return result;
        }
        return null;
    }

    /** The details of every event of that name that the app has sent to the page, in order. */
    List<JSONObject> events(String name) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        String head = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name) + ",{detail:";
        for (String script : page.scripts) {
            if (script.startsWith(head)) {
                out.add(new JSONObject(script.substring(head.length(), script.length() - 4)));
            }
        }
        return out;
    }

    /**
     * Runs the main looper, the services the app asked for and the app's worker threads until
     * nothing is left to do.
     */
    void settle() throws Exception {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(TrackRecordingService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            drain(activity, "storage");
            if (service != null) {
                drain(service.get(), "worker");
                int stop = shadowOf(service.get()).getStopSelfId();
                if (shadowOf(service.get()).isStoppedBySelf() && (stop == 0 || stop == startId)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    service.destroy();
                    drain(service.get(), "worker");
                    service = null;
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static void drain(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(owner);
        try {
            executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (RejectedExecutionException shutDown) {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        }
    }

    /** A fresh GPS fix, as the phone's receiver gives it three seconds after the last one. */
    void fix(double latitude, double longitude, float accuracy) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        settle();
    }

    /** A rotation-vector reading of a phone lying flat with its top toward degrees. */
    void compass(double degrees) throws Exception {
        double half = Math.toRadians(degrees) / 2;
        rotation(new float[] {0, 0, (float) -Math.sin(half), (float) Math.cos(half), 0.1f}, 0);
    }

    /** A rotation-vector reading with those values, taken age nanoseconds before it arrives. */
    void rotation(float[] values, long age) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(values)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(SystemClock.elapsedRealtimeNanos() - age).build());
        settle();
    }

    /**
     * Answers the picker or camera the app last started: a document to create is written to file,
     * a document or photo to open is read from it, and the camera copies it to the app's output.
     */
    void pick(File file) throws Exception {
        ShadowActivity.IntentForResult request = takeStarted();
        Intent intent = request.intent;
        Intent data = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                out.write(Files.readAllBytes(file.toPath()));
            }
        } else {
            Uri uri = Uri.parse("content://host.documents/" + ++documents + "/" + file.getName());
            if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) {
                shadowOf(app.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                    try { return new FileOutputStream(file); } catch (Exception e) { return null; }
                });
            } else {
                shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                    try { return new FileInputStream(file); } catch (Exception e) { return null; }
                });
            }
            data = new Intent().setData(uri);
        }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, data);
        settle();
    }

    /** Cancels the picker or camera the app last started. */
    void cancel() throws Exception {
        shadowOf(activity).receiveResult(takeStarted().intent, Activity.RESULT_CANCELED, null);
        settle();
    }

    /**
     * The user presses Back with the app in front, and the page's seldevanHandleBack gives answer;
     * returns whether the app moved itself to the background.
     */
    boolean back(String answer) throws Exception {
        Field moved = ShadowActivity.class.getDeclaredField("isTaskMovedToBack");
        moved.setAccessible(true);
        moved.set(shadowOf(activity), false);
        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        settle();
        return shadowOf(activity).isTaskMovedToBack();
    }

    /** The buttons of the dialog the app shows, or none when no dialog is open. */
    List<Button> buttons() {
        List<Button> out = new ArrayList<>();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return out;
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button.getVisibility() == View.VISIBLE) out.add(button);
        }
        return out;
    }

    /** Presses the button of that label on the dialog the app shows. */
    void press(String label) throws Exception {
        for (Button button : buttons()) {
            if (label.contentEquals(button.getText())) {
                button.performClick();
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("No open dialog has a " + label + " button.");
    }

    /** The user taps the page's file input of that mode and accept types; callback gets the files. */
    void choose(ValueCallback<Uri[]> callback, int mode, String... accept) throws Exception {
        page.getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        settle();
    }

    /** The track recorder's notification, or null while none is shown. */
    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(301);
    }

    /** Taps the notification itself when label is null, else its action of that label. */
    void tap(String label) throws Exception {
        Notification shown = notification();
        if (shown == null) throw new IllegalStateException("No notification is shown.");
        PendingIntent intent = label == null ? shown.contentIntent : null;
        for (Notification.Action action : shown.actions == null ? new Notification.Action[0] : shown.actions) {
            if (action.title.toString().equals(label)) intent = action.actionIntent;
        }
        if (intent == null) throw new IllegalArgumentException("The notification has no " + label + " action.");
        intent.send();
        settle();
    }

    /** A request the page's WebView makes, as if after the user's tap. */
    static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A JPEG photo of width by height pixels, its EXIF orientation set to orientation. */
    static File jpeg(int width, int height, int orientation) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private ShadowActivity.IntentForResult takeStarted() {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        if (next != null) started = next;
        if (started == null) throw new IllegalStateException("The app has not asked for a file.");
        return started;
    }
}
