/*
 * Runs an Android foreground service that turns start, resume, pause and stop intents into track
 * state changes in TrackStore, and appends GPS fixes to the active track. Commands arrive on the
 * main thread in onStartCommand, which checks permission and enters the foreground before handing
 * storage work to a single worker thread. Results return through the main Handler, which switches
 * location listening, refreshes the notification and replies through a ResultReceiver. Location
 * callbacks run on the main looper, filter fixes and queue appends on the worker, where activeId
 * and a generation counter let queued work see that the track or recording session changed.
 * LIFECYCLE_LOCK serialises interrupted-track recovery, command storage work and destruction.
 */
package nz.seldevan.fieldmaps;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class TrackRecordingService extends Service implements LocationListener {
    static final String ACTION = "nz.seldevan.fieldmaps.TRACK_COMMAND";
    private static final String CHANNEL = "field-track-recording";
    private static final int NOTIFICATION = 301;
    /**
     * Static, so it is shared by every service instance and by recoverIfIdle callers outside the
     * service.
     */
    private static final Object LIFECYCLE_LOCK = new Object();
    /**
     * Becomes true only after recovery succeeds in onCreate and false again in onDestroy;
     * recoverIfIdle reads it under LIFECYCLE_LOCK.
     */
    static volatile boolean running;
    /**
     * One thread runs store operations in the order they were submitted, so the close queued in
     * onDestroy runs after every task already waiting.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private TrackStore store;
    private LocationManager manager;
    /**
     * The track this instance controls; null means none, which the failure path uses to decide
     * whether the service should stop.
     */
    private volatile String activeId;
    private volatile boolean recording;
    /**
     * Incremented on the main thread whenever the recording session changes; each fix captures it
     * so worker tasks from an older session are dropped.
     */
    private volatile long generation;
    private boolean foregroundStarted;
    /**
     * The notification last shown in the foreground; a later start or resume shows it again until
     * its command succeeds, so a refused command leaves the current track's controls in place.
     */
    private Notification shown;
    private volatile boolean destroyed;
    /**
     * When non-null, every later command fails immediately with this message.
     */
    private String initialisationError;

    @Override public void onCreate() {
        super.onCreate();
        store = new TrackStore(this);
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Recover interrupted tracks and publish the running state under the
        // same lock, only after recovery has completed.
        synchronized (LIFECYCLE_LOCK) {
            try {
                // Recovery finishes before running is published, so recovery here and in
                // recoverIfIdle can never overlap.
                store.recoverInterrupted();
                running = true;
            } catch (RuntimeException fatal) {
                // Left false so recoverIfIdle may still attempt recovery later.
                running = false;
                initialisationError = "The track database could not be opened. Check free device storage and reopen the app.";
            }
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "GPS track recording", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows when a Seldevan GPS track is recording and provides pause and stop controls.");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);
    }

    // Recovers interrupted tracks only while no recorder service is running.
    static void recoverIfIdle(TrackStore store) {
        synchronized (LIFECYCLE_LOCK) {
            if (!running) {
                store.recoverInterrupted();
            }
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without the command action are ignored and this start is released.
        if (intent == null || !ACTION.equals(intent.getAction())) {
            stopSelf(startId); return START_NOT_STICKY;
        }
        String command = intent.getStringExtra("command");
        String id = intent.getStringExtra("id");
        String name = intent.getStringExtra("name");
        // May be null, as with the notification action intents built by action(), which carry only
        // command and id; reply then sends nothing.
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        if (initialisationError != null) {
            reply(receiver, null, initialisationError);
            stopSelf(startId); return START_NOT_STICKY;
        }
        if (!"start".equals(command) && !"resume".equals(command) && !"pause".equals(command)
                && !"stop".equals(command)) {
            reply(receiver, null, "Unknown tracking command.");
            stopSelf(startId); return START_NOT_STICKY;
        }
        try {
            if ("start".equals(command) || "resume".equals(command)) {
                // Only start and resume need permission and the foreground; pause and stop act on
                // stored state alone.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    throw new IllegalArgumentException(
                            "Enable precise location to record an offline GPS track.");
                }
                Notification notification = foregroundStarted ? shown
                        : notification("Starting track", true, id);
                // The three-argument form with the location service type exists from API 29; older
                // releases use the two-argument call.
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(NOTIFICATION, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else startForeground(NOTIFICATION, notification);
                foregroundStarted = true; shown = notification;
            }
        } catch (RuntimeException foregroundFailure) {
            reply(receiver, null,
                    "Track recording could not start. Open the app and check location permissions.");
            stopSelf(startId); return START_NOT_STICKY;
        }
        worker.execute(() -> {
            try {
                final JSONObject result;
                // Holding the lock keeps onDestroy from marking the track interrupted or closing
                // the store in the middle of a command, and makes the destroyed check reliable.
                synchronized (LIFECYCLE_LOCK) {
                    if (destroyed) throw new IllegalStateException(
                            "The recorder was interrupted. Open Saved tracks and try again.");
                    if ("start".equals(command)) result = store.start(name);
                    else {
                        // Called before the comparison below; anything it throws fails the command
                        // through the outer catch.
                        TrackStore.id(id);
                        JSONObject active = store.active();
                        // Rejects commands aimed at a track other than the active one, such as a
                        // button on an outdated notification.
                        if (active == null || !id.equals(active.getString("id"))) {
                            throw new IllegalArgumentException(
                                    "This is not the current track. Reopen Saved tracks.");
                        }
                        // Resume maps to recording, pause to paused, and stop to stopped; start
                        // never reaches this branch.
                        result = store.state(id, "resume".equals(command) ? "recording"
                                : "pause".equals(command) ? "paused" : "stopped", "");
                    }
                    // Set on the worker under the lock so onDestroy, holding the same lock, can
                    // mark the track interrupted even before the main-thread post runs.
                    activeId = result.getString("id");
                }
                main.post(() -> {
                    // The service may have been destroyed between the worker finishing and this
                    // post running.
                    if (destroyed) {
                        reply(receiver, null,
                                "The recorder stopped before the command completed. Reopen Saved tracks.");
                        return;
                    }
                    try {
                        activeId = result.getString("id");
                        recording = "recording".equals(result.getString("status"));
                        // Raising the generation before re-registering makes fixes queued in the
                        // previous session be skipped.
                        generation++;
                        // Removing first prevents a double registration on resume and leaves
                        // updates off after pause or stop.
                        removeLocation();
                        if (recording) requestLocation();
                        updateNotification(result);
                        reply(receiver, result, null);
                        // A stopped track clears activeId, removes the notification and ends the
                        // service.
                        if ("stopped".equals(result.getString("status"))) {
                            activeId = null; stopForeground(STOP_FOREGROUND_REMOVE);
                            foregroundStarted = false; stopSelf();
                        }
                    } catch (Exception locationFailure) {
                        interrupt("The phone could not start location updates.");
                        reply(receiver, null,
                                "Track recording could not start. Check Location in Android settings.");
                    }
                });
            } catch (Exception failure) {
                main.post(() -> {
                    reply(receiver, null, failure.getMessage() == null
                            ? "The track could not be saved." : failure.getMessage());
                    // With no active track there is nothing to show, so the service leaves the
                    // foreground and stops; if another track is still active, it keeps running.
                    if (activeId == null) {
                        stopForeground(STOP_FOREGROUND_REMOVE); foregroundStarted = false; stopSelf();
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    private void requestLocation() {
        // The exception reaches the catch in the command's main-thread post, which interrupts the
        // track.
        if (manager == null || !manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            throw new IllegalArgumentException("No GPS provider is available.");
        }
        // At most one fix every 3000 ms with no distance filter, delivered on the main looper so
        // listener callbacks share the main thread with command results.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000L, 0f,
                this, Looper.getMainLooper());
        // With GPS switched off, do not continue the old segment. The next
        // accepted fix starts a new one.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            String disabledTrack = activeId;
            worker.execute(() -> {
                if (disabledTrack != null) try {
                    store.breakSegment(disabledTrack,
                            "Location is off. Waiting for a fresh GPS position.");
                } catch (RuntimeException storageFailure) {
                    main.post(() -> interrupt("Track storage failed. Check free device storage, then resume."));
                }
            });
        }
    }

    private void removeLocation() {
        if (manager != null) {
            try { manager.removeUpdates(this); } catch (RuntimeException ignored) { }
        }
    }

    private Notification notification(String name, boolean recording, String id) {
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12; CLEAR_TOP with SINGLE_TOP
        // reuses an existing MainActivity.
        PendingIntent open = PendingIntent.getActivity(this, 300,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(name)
                .setContentText(recording ? "GPS track recording. Tap to view the map."
                        : "Track paused. Open the app to resume.")
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        // Without an id there are no buttons; Pause appears only while recording, so a paused
        // track offers only Stop and must be resumed from the app.
        if (id != null) {
            if (recording) builder.addAction(new Notification.Action.Builder(null, "Pause",
                    action("pause", id, 301)).build());
            builder.addAction(new Notification.Action.Builder(null, "Stop",
                    action("stop", id, 302)).build());
        }
        return builder.build();
    }

    /**
     * Separate request codes 301 and 302 keep the pause and stop PendingIntents distinct, because
     * Intent matching ignores extras and FLAG_UPDATE_CURRENT would otherwise overwrite one with
     * the other.
     */
    private PendingIntent action(String command, String id, int request) {
        return PendingIntent.getService(this, request,
                new Intent(this, TrackRecordingService.class).setAction(ACTION)
                        .putExtra("command", command).putExtra("id", id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void updateNotification(JSONObject track) throws Exception {
        // Nothing is posted outside the foreground, such as after a stop.
        if (!foregroundStarted) return;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIFICATION, shown = notification(track.getString("name"),
                        "recording".equals(track.getString("status")),
                        track.getString("id")));
    }

    @Override public void onLocationChanged(Location location) {
        // Snapshots taken on the main thread let the worker task detect a change of track or
        // session.
        String trackId = activeId;
        long sequence = generation;
        // Fixes without an accuracy value are dropped.
        if (!recording || trackId == null || !location.hasAccuracy() || destroyed) return;
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        double accuracy = location.getAccuracy();
        long fixTime = location.getTime();
        long fixElapsed = location.getElapsedRealtimeNanos();
        // Both clocks are read at the moment the fix arrives, so validation and storage judge its
        // age at receipt rather than when the worker runs.
        long currentElapsed = SystemClock.elapsedRealtimeNanos();
        long currentWall = System.currentTimeMillis();
        if (!TrackMath.validFix(longitude, latitude, accuracy, fixTime,
                fixElapsed, currentElapsed, currentWall)) return;
        worker.execute(() -> {
            // Skip fixes queued before the track or recording generation changed.
            if (destroyed || !recording || !trackId.equals(activeId) || sequence != generation) return;
            try {
                JSONObject result = store.append(trackId, longitude, latitude, fixTime, accuracy,
                        fixElapsed, currentElapsed, currentWall);
                // The store reported a status other than recording, so listening stops, but only
                // if this track is still the active one.
                if (!"recording".equals(result.getString("status"))) {
                    main.post(() -> {
                        if (!trackId.equals(activeId)) return;
                        recording = false;
                        generation++;
                        removeLocation();
                        try { updateNotification(result); } catch (Exception ignored) { }
                    });
                }
            } catch (Exception storageFailure) {
                // Storage errors are handled on the main thread, which stops listening and marks
                // the track interrupted.
                main.post(() -> interrupt("Track storage failed. Check free device storage, then resume."));
            }
        });
    }

    /**
     * Stops listening at once on the main thread, then records the interrupted state on the
     * worker; activeId and the foreground notification stay so the track can be resumed.
     */
    private void interrupt(String reason) {
        if (destroyed) return;
        recording = false;
        generation++;
        removeLocation();
        String trackId = activeId;
        if (trackId != null) worker.execute(() -> {
            try {
                JSONObject result = store.state(trackId, "interrupted", reason);
                main.post(() -> {
                    try { updateNotification(result); } catch (Exception ignored) { }
                });
            } catch (Exception storageFailure) {
                // The state could not be stored, so only the notification can tell that listening
                // stopped.
                main.post(() -> {
                    if (foregroundStarted) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                            .notify(NOTIFICATION, shown = notification(reason, false, trackId));
                });
            }
        });
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {
        // Any status other than AVAILABLE ends the current segment so the next fix starts a new
        // one.
        if (!destroyed && status != LocationProvider.AVAILABLE) {
            String disturbedTrack = activeId;
            if (disturbedTrack != null) worker.execute(() -> {
                try {
                    store.breakSegment(disturbedTrack,
                            "GPS signal was interrupted. Waiting for a fresh position.");
                } catch (RuntimeException storageFailure) {
                    main.post(() -> interrupt("Track storage failed. Check free device storage, then resume."));
                }
            });
        }
    }
    @Override public void onProviderEnabled(String provider) { }

    @Override public void onProviderDisabled(String provider) {
        if (!destroyed) {
            String disabledTrack = activeId;
            if (disabledTrack != null) worker.execute(() -> {
                try {
                    store.breakSegment(disabledTrack,
                            "Location was disabled. A new segment starts after the next fresh GPS position.");
                } catch (RuntimeException storageFailure) {
                    main.post(() -> interrupt("Track storage failed. Check free device storage, then resume."));
                }
            });
        }
    }

    /**
     * Result code 0 carries the track JSON under "result" and 1 carries the message under "error";
     * result must be non-null when error is null.
     */
    private static void reply(ResultReceiver receiver, JSONObject result, String error) {
        if (receiver == null) return;
        Bundle bundle = new Bundle();
        if (error == null) bundle.putString("result", result.toString());
        else bundle.putString("error", error);
        receiver.send(error == null ? 0 : 1, bundle);
    }

    /**
     * Not bindable; the service is driven only by started intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Under the lock, this cannot interleave with a command's storage work, and the recording
        // track is marked interrupted before the store closes.
        synchronized (LIFECYCLE_LOCK) {
            destroyed = true;
            recording = false;
            generation++;
            removeLocation();
            if (activeId != null) try { store.interruptIfRecording(activeId); }
            catch (RuntimeException ignored) { }
            activeId = null; foregroundStarted = false;
            running = false;
        }
        // Tasks already queued run before close; queued appends return early because destroyed is
        // now set.
        worker.execute(store::close); worker.shutdown();
        super.onDestroy();
    }
}
