/*
 * Tests GPS track recording at two levels: through Host requests, which drive the recording
 * service, its notification and fixes sent with host.fix, and directly on TrackStore and
 * TrackMath. Status moves among recording, paused, interrupted and stopped, and the store tests
 * use refused to check which transitions and inputs throw IllegalArgumentException. Tracks live in
 * the tracks.db database, so a track left by one TrackStore is found by a later Host, as the
 * recovery test shows. Fix checks take latitude and longitude, a third value, wall-clock times and
 * nanosecond counts built from SECOND.
 */
package nz.seldevan.fieldmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    /**
     * Ten to the ninth, so now - 11 * SECOND in the fix tests is eleven seconds older than now
     * when counted in nanoseconds.
     */
    private static final long SECOND = 1_000_000_000L;

    @Test
    public void recordsPausesResumesStopsListsDeletesAndImportsATrack() throws Exception {
        Host host = new Host(true);
        JSONObject started = host.call("tracksStart", new JSONObject().put("name", "Ridge"))
                .getJSONObject("result");
        assertEquals("recording", started.getString("status"));
        JSONObject id = new JSONObject().put("id", started.getString("id"));
        // Starting a track puts the service in the foreground with a notification titled by the
        // track name.
        assertTrue(shadowOf(host.service.get()).getLastForegroundNotification() != null);
        assertEquals("Ridge", host.notification().extras.getString(Notification.EXTRA_TITLE));
        host.fix(-41.2865, 174.7762, 5);
        // Two fixes while recording fill the first segment; the fix sent while paused is not
        // stored, and the fix after resume opens a second segment, as the segment assertions below
        // show.
        host.fix(-41.2866, 174.7763, 5);
        assertEquals("paused", host.call("tracksPause", id).getJSONObject("result").getString("status"));
        host.fix(-41.2867, 174.7764, 5);
        assertEquals("recording", host.call("tracksResume", id).getJSONObject("result").getString("status"));
        host.fix(-41.2868, 174.7765, 5);
        assertEquals("stopped", host.call("tracksStop", id).getJSONObject("result").getString("status"));
        // Stopping the track releases the service.
        assertNull(host.service);
        JSONObject track = host.call("tracksGet", id).getJSONObject("result");
        JSONArray segments = track.getJSONArray("segments");
        assertEquals(2, segments.length());
        assertEquals(2, segments.getJSONArray(0).length());
        assertEquals(-41.2868, segments.getJSONArray(1).getJSONObject(0).getDouble("latitude"), 1e-9);
        assertEquals(1, host.call("tracksList", new JSONObject()).getJSONArray("result").length());
        assertTrue(host.call("tracksDelete", id).getJSONObject("result").getBoolean("deleted"));
        assertEquals(0, host.call("tracksList", new JSONObject()).getJSONArray("result").length());
        // Importing the returned track JSON restores the same id with identical segments.
        host.call("tracksImport", new JSONObject().put("tracks", new JSONArray().put(track)));
        assertEquals(segments.toString(),
                host.call("tracksGet", id).getJSONObject("result").getJSONArray("segments").toString());
        assertEquals("This track is no longer stored.", host.call("tracksGet",
                new JSONObject().put("id", UUID.randomUUID().toString()))
                .getJSONObject("error").getString("message"));
    }

    @Test
    public void notificationActionsPauseThenStopTheTrack() throws Exception {
        Host host = new Host(true);
        host.call("tracksStart", new JSONObject());
        // An unnamed track takes the default title, matching TrackStore.name(null).
        assertEquals("GPS track", host.notification().extras.getString(Notification.EXTRA_TITLE));
        // Tapping with no action name starts MainActivity, as the next started activity shows.
        host.tap(null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // After Pause the notification offers a single action; Stop then ends the track and
        // releases the service.
        host.tap("Pause");
        assertEquals(1, host.notification().actions.length);
        host.tap("Stop");
        assertEquals("stopped", host.call("tracksList", new JSONObject()).getJSONArray("result")
                .getJSONObject(0).getString("status"));
        assertNull(host.service);
    }

    @Test
    public void segmentBreakThatCannotBeStoredInterruptsTheTrack() throws Exception {
        Host host = new Host(true);
        host.call("tracksStart", new JSONObject());
        // The trigger makes every update of new_segment fail, so the segment break expected when
        // GPS is disabled cannot be stored and the track ends interrupted instead.
        SQLiteDatabase.openDatabase(host.app.getDatabasePath("tracks.db").getPath(), null, 0).execSQL(
                "CREATE TRIGGER full BEFORE UPDATE OF new_segment ON tracks BEGIN SELECT RAISE(FAIL, 'full'); END");
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.settle();
        assertEquals("interrupted", host.call("tracksStatus", new JSONObject()).getJSONObject("result")
                .getJSONObject("active").getString("status"));
    }

    @Test
    public void trackLeftRecordingIsRecoveredAsInterruptedWhenTheAppOpens() throws Exception {
        TrackStore store = new TrackStore(RuntimeEnvironment.getApplication());
        store.start("Left behind");
        // Closing the store without stopping leaves the track recording in the database for the
        // next Host to find.
        store.close();
        Host host = new Host(true);
        JSONObject active = host.call("tracksStatus", new JSONObject()).getJSONObject("result")
                .getJSONObject("active");
        assertEquals("interrupted", active.getString("status"));
        // An interrupted track can be resumed straight to recording.
        assertEquals("recording", host.call("tracksResume", new JSONObject().put("id",
                active.getString("id"))).getJSONObject("result").getString("status"));
    }

    @Test
    public void idsAndNamesFollowTheirRules() {
        String id = UUID.randomUUID().toString();
        // Only the lowercase hyphenated UUID form is accepted and returned unchanged; null,
        // uppercase, unhyphenated, braced and padded forms are refused.
        assertEquals(id, TrackStore.id(id));
        for (String bad : new String[] {null, id.toUpperCase(), id.replace("-", ""), "{" + id + "}", id + " "}) {
            refused(() -> TrackStore.id(bad));
        }
        // Names are trimmed; blank or null becomes the default, while more than 80 characters or a
        // line break is refused.
        assertEquals("GPS track", TrackStore.name("  "));
        assertEquals("GPS track", TrackStore.name(null));
        assertEquals("Ridge walk", TrackStore.name(" Ridge walk "));
        refused(() -> TrackStore.name("x".repeat(81)));
        refused(() -> TrackStore.name("two\nlines"));
    }

    @Test
    public void onlyMeaningfulTransitionsAreAllowed() throws Exception {
        TrackStore store = new TrackStore(RuntimeEnvironment.getApplication());
        String id = store.start("A").getString("id");
        // A second track cannot start while one is active.
        refused(() -> store.start("B"));
        // Recording to recording, paused to paused, paused to interrupted and deleting an active
        // track are all refused.
        refused(() -> store.state(id, "recording", ""));
        assertEquals("paused", store.state(id, "paused", "").getString("status"));
        refused(() -> store.state(id, "paused", ""));
        refused(() -> store.state(id, "interrupted", ""));
        refused(() -> store.delete(id));
        assertEquals("stopped", store.state(id, "stopped", "").getString("status"));
        // A stopped track accepts no further status, and an unknown id is refused too; once the
        // only track is stopped nothing is active, so a new start succeeds.
        for (String status : new String[] {"recording", "paused", "stopped", "interrupted"}) {
            refused(() -> store.state(id, status, ""));
        }
        refused(() -> store.state(UUID.randomUUID().toString(), "stopped", ""));
        assertNull(store.active());
        assertEquals("recording", store.start("B").getString("status"));
    }

    @Test
    public void staleInvalidAndOutOfOrderFixesAreNotStored() throws Exception {
        // The arguments are longitude, latitude, the third value, wall time, fix time, now and
        // wall time again; a fix one second old is accepted.
        long now = 100 * SECOND, wall = 1_700_000_000_000L;
        assertTrue(TrackMath.validFix(174.7, -41.2, 5, wall, now - SECOND, now, wall));
        // Refused in turn: latitude -91, a NaN longitude, a third value of 0 or of 150, a fix time
        // one nanosecond after now, and a fix eleven seconds old.
        assertFalse(TrackMath.validFix(174.7, -91, 5, wall, now, now, wall));
        assertFalse(TrackMath.validFix(Double.NaN, -41.2, 5, wall, now, now, wall));
        assertFalse(TrackMath.validFix(174.7, -41.2, 0, wall, now, now, wall));
        assertFalse(TrackMath.validFix(174.7, -41.2, 150, wall, now, now, wall));
        assertFalse(TrackMath.validFix(174.7, -41.2, 5, wall, now + 1, now, wall));
        assertFalse(TrackMath.validFix(174.7, -41.2, 5, wall, now - 11 * SECOND, now, wall));
        TrackStore store = new TrackStore(RuntimeEnvironment.getApplication());
        String id = store.start("A").getString("id");
        // A stale fix makes append throw rather than quietly drop it.
        refused(() -> store.append(id, 174.7, -41.2, wall, 5, now - 11 * SECOND, now, wall));
        assertEquals(1, store.append(id, 174.7, -41.2, wall, 5, now, now, wall).getInt("pointCount"));
        // A fix older than the one already stored is not stored, yet append returns normally with
        // the count still at 1.
        assertEquals(1, store.append(id, 174.7, -41.2, wall, 5, now - SECOND, now, wall).getInt("pointCount"));
        store.state(id, "paused", "");
        // While paused, append stores nothing and returns the track unchanged.
        JSONObject paused = store.append(id, 174.7, -41.2, wall, 5, now, now, wall + 5000);
        assertEquals("paused", paused.getString("status"));
        assertEquals(1, paused.getInt("pointCount"));
    }

    @Test
    public void segmentBreaksStartOneNewSegmentAtTheNextFix() throws Exception {
        TrackStore store = new TrackStore(RuntimeEnvironment.getApplication());
        String id = store.start("A").getString("id");
        // A break before any fix adds no empty segment, and two breaks in a row collapse into one,
        // keeping only the later message.
        store.breakSegment(id, "GPS signal was interrupted.");
        long wall = 1_700_000_000_000L;
        store.append(id, 174.7, -41.2, wall, 5, SECOND, SECOND, wall);
        store.breakSegment(id, "GPS signal was interrupted.");
        store.breakSegment(id, "Location was disabled.");
        assertEquals("Location was disabled.", store.active().getString("message"));
        store.append(id, 174.7, -41.2, wall, 5, SECOND, SECOND, wall + 1000);
        store.append(id, 174.7, -41.2, wall, 5, SECOND, SECOND, wall + 2000);
        JSONArray segments = store.get(id).getJSONArray("segments");
        assertEquals(2, segments.length());
        assertEquals(2, segments.getJSONArray(1).length());
        // Storing the next fix clears the break message.
        assertEquals("", store.active().getString("message"));
    }

    @Test
    public void recoveryInterruptsOnlyRecordingTracks() throws Exception {
        TrackStore store = new TrackStore(RuntimeEnvironment.getApplication());
        String id = store.start("A").getString("id");
        store.state(id, "paused", "");
        // Neither recovery nor interruptIfRecording touches a paused track.
        store.recoverInterrupted();
        store.interruptIfRecording(id);
        assertEquals("paused", store.active().getString("status"));
        store.state(id, "recording", "");
        store.interruptIfRecording(id);
        assertEquals("interrupted", store.active().getString("status"));
        // Unlike recording to recording, interrupted to recording is allowed.
        assertEquals("recording", store.state(id, "recording", "").getString("status"));
    }

    /**
     * Lets the lambdas passed to refused throw the checked exceptions of the JSON calls.
     */
    private interface Action { void run() throws Exception; }

    /**
     * Passes only on an IllegalArgumentException with a non-empty message; the AssertionError from
     * fail is an Error, so neither catch stops it, and any other exception is rethrown as a test
     * failure.
     */
    private static void refused(Action action) {
        try {
            action.run();
            fail("not refused");
        } catch (IllegalArgumentException expected) {
            assertFalse(expected.getMessage().isEmpty());
        } catch (Exception other) {
            throw new AssertionError(other);
        }
    }
}
