/*
 * Keeps GPS tracks in the app's private SQLite database, "tracks.db". A track has a name, a status
 * and a message for the user, and its fixes are numbered into segments. At most one track is active
 * (recording, paused or interrupted) at a time; stopped tracks are finished and can only be read,
 * exported or deleted. TrackRecordingService drives the status through start and state, appends the
 * fixes it receives and breaks the segment when GPS is lost; MainActivity lists, opens, deletes and
 * imports tracks. A track left recording by a recorder that died is marked interrupted, so the user
 * can resume it. Every method is synchronized on the store, and multi-step changes run in one
 * transaction.
 */
package nz.seldevan.fieldmaps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TrackStore {
    private static final int MAX_NAME = 80;
    private static final List<String> STATUSES =
            Arrays.asList("recording", "paused", "stopped", "interrupted");
    private static final String SUMMARY = "SELECT id, name, status, message, created_ms, updated_ms,"
            + " (SELECT COUNT(*) FROM track_points p WHERE p.track_id = t.id) FROM tracks t ";
    private final SQLiteOpenHelper helper;

    TrackStore(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "tracks.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE tracks (id TEXT PRIMARY KEY, name TEXT NOT NULL,"
                        + " status TEXT NOT NULL, message TEXT NOT NULL, created_ms INTEGER NOT NULL,"
                        + " updated_ms INTEGER NOT NULL, segment INTEGER NOT NULL,"
                        + " new_segment INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE track_points (track_id TEXT NOT NULL,"
                        + " segment INTEGER NOT NULL, longitude REAL NOT NULL, latitude REAL NOT NULL,"
                        + " time_ms INTEGER NOT NULL, accuracy REAL NOT NULL)");
                db.execSQL("CREATE INDEX track_points_track ON track_points (track_id, segment)");
            }

            @Override public void onUpgrade(SQLiteDatabase db, int from, int to) { }
        };
    }

    /**
     * Returns the value unchanged when it is a lowercase canonical UUID, the form
     * UUID.randomUUID().toString() makes; anything else, null included, is refused.
     */
    static String id(String value) {
        if (value == null
                || !value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw new IllegalArgumentException("This identifier is not valid.");
        }
        return value;
    }

    /**
     * Trims the name; a blank or null name becomes "GPS track". Names longer than MAX_NAME, or with
     * line breaks, control characters or lone surrogates, cannot be a notification title and are
     * refused.
     */
    static String name(String value) {
        String name = value == null ? "" : value.trim();
        if (name.isEmpty()) return "GPS track";
        if (name.length() > MAX_NAME) {
            throw new IllegalArgumentException("Use a track name of at most " + MAX_NAME + " characters.");
        }
        if (name.matches("(?s).*[\\x00-\\x1f\\x7f\\p{Cs}].*")) {
            throw new IllegalArgumentException("A track name cannot contain line breaks or control characters.");
        }
        return name;
    }

    synchronized JSONObject start(String name) throws JSONException {
        String title = name(name);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (active() != null) {
                throw new IllegalArgumentException("Stop the current track before starting a new one.");
            }
            String id = UUID.randomUUID().toString();
            long now = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("name", title);
            values.put("status", "recording");
            values.put("message", "");
            values.put("created_ms", now);
            values.put("updated_ms", now);
            values.put("segment", 0);
            values.put("new_segment", 0);
            db.insertOrThrow("tracks", null, values);
            db.setTransactionSuccessful();
            return summary(id);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The newest track that is recording, paused or interrupted, or null when every track is stopped.
     */
    synchronized JSONObject active() throws JSONException {
        JSONArray found = summaries("WHERE status <> ? ORDER BY created_ms DESC LIMIT 1",
                new String[] {"stopped"});
        return found.length() == 0 ? null : found.getJSONObject(0);
    }

    /**
     * Moves the track to status and keeps reason as its message. Recording (a resume) is allowed
     * from paused or interrupted and starts a new segment; paused and interrupted only from
     * recording; stopped from any active status. A stopped track never changes again.
     */
    synchronized JSONObject state(String id, String status, String reason) throws JSONException {
        if (!STATUSES.contains(status)) throw new IllegalArgumentException("Unknown track status.");
        String from = summary(id(id)).getString("status");
        if ("stopped".equals(from)) {
            throw new IllegalArgumentException("This track has already been stopped.");
        }
        if ("recording".equals(status) && "recording".equals(from)) {
            throw new IllegalArgumentException("This track is already recording.");
        }
        if (("paused".equals(status) || "interrupted".equals(status)) && !"recording".equals(from)) {
            throw new IllegalArgumentException("This track is not recording.");
        }
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("message", reason == null ? "" : reason);
        values.put("updated_ms", System.currentTimeMillis());
        if ("recording".equals(status)) values.put("new_segment", 1);
        helper.getWritableDatabase().update("tracks", values, "id = ?", new String[] {id});
        return summary(id);
    }

    /**
     * Marks every recording track interrupted; only safe while no recorder is running, which
     * TrackRecordingService ensures.
     */
    synchronized void recoverInterrupted() {
        interrupt("status = ?", new String[] {"recording"});
    }

    synchronized void interruptIfRecording(String id) {
        interrupt("status = ? AND id = ?", new String[] {"recording", id});
    }

    private void interrupt(String where, String[] args) {
        ContentValues values = new ContentValues();
        values.put("status", "interrupted");
        values.put("message", "Recording stopped unexpectedly. Resume to continue this track.");
        values.put("updated_ms", System.currentTimeMillis());
        helper.getWritableDatabase().update("tracks", values, where, args);
    }

    /**
     * The next fix stored for this track starts a new segment, and reason becomes its message until
     * that fix arrives. A stopped or missing track is left alone.
     */
    synchronized void breakSegment(String id, String reason) {
        ContentValues values = new ContentValues();
        values.put("new_segment", 1);
        values.put("message", reason);
        helper.getWritableDatabase().update("tracks", values, "id = ? AND status <> ?",
                new String[] {id, "stopped"});
    }

    /**
     * Stores a fix that TrackMath accepts in the current segment of a recording track, dated by the
     * wall clock at receipt less the fix's age on the elapsed-realtime clock. A fix for a track that
     * is not recording, or one not newer than the last stored fix, is dropped. Returns the track,
     * whose status tells the recorder whether to keep listening.
     */
    synchronized JSONObject append(String id, double longitude, double latitude, long fixTime,
            double accuracy, long fixElapsed, long currentElapsed, long currentWall)
            throws JSONException {
        if (!TrackMath.validFix(longitude, latitude, accuracy, fixTime, fixElapsed, currentElapsed,
                currentWall)) {
            throw new IllegalArgumentException("This GPS position cannot be added to a track.");
        }
        long time = currentWall - (currentElapsed - fixElapsed) / 1_000_000L;
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            String[] key = {id(id)};
            JSONObject track = summary(id);
            if (!"recording".equals(track.getString("status"))) return track;
            long segment;
            boolean newSegment;
            try (Cursor row = db.rawQuery("SELECT segment, new_segment,"
                    + " (SELECT MAX(time_ms) FROM track_points WHERE track_id = t.id),"
                    + " (SELECT COUNT(*) FROM track_points WHERE track_id = t.id"
                    + " AND segment = t.segment) FROM tracks t WHERE id = ?", key)) {
                row.moveToFirst();
                if (!row.isNull(2) && time <= row.getLong(2)) return track;
                segment = row.getLong(0);
                newSegment = row.getInt(1) != 0;
                if (newSegment && row.getLong(3) > 0) segment++;
            }
            if (newSegment) {
                ContentValues values = new ContentValues();
                values.put("segment", segment);
                values.put("new_segment", 0);
                values.put("message", "");
                db.update("tracks", values, "id = ?", key);
            }
            insertPoint(db, id, segment, longitude, latitude, time, accuracy);
            ContentValues updated = new ContentValues();
            updated.put("updated_ms", System.currentTimeMillis());
            db.update("tracks", updated, "id = ?", key);
            db.setTransactionSuccessful();
            return summary(id);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every track, newest first, without its points.
     */
    synchronized JSONArray list() throws JSONException {
        return summaries("ORDER BY created_ms DESC", null);
    }

    /**
     * The track with "segments", an array of segments, each an array of points with longitude,
     * latitude, timeMs and accuracy in the order they were recorded.
     */
    synchronized JSONObject get(String id) throws JSONException {
        JSONObject track = summary(id(id));
        JSONArray segments = new JSONArray();
        JSONArray current = null;
        long segment = -1;
        try (Cursor row = helper.getReadableDatabase().rawQuery("SELECT segment, longitude,"
                + " latitude, time_ms, accuracy FROM track_points WHERE track_id = ?"
                + " ORDER BY segment, time_ms", new String[] {id})) {
            while (row.moveToNext()) {
                if (current == null || row.getLong(0) != segment) {
                    segment = row.getLong(0);
                    current = new JSONArray();
                    segments.put(current);
                }
                current.put(new JSONObject().put("longitude", row.getDouble(1))
                        .put("latitude", row.getDouble(2)).put("timeMs", row.getLong(3))
                        .put("accuracy", row.getDouble(4)));
            }
        }
        return track.put("segments", segments);
    }

    /**
     * Deletes a stopped track and its points; an active track must be stopped first. Deleting an id
     * that is not stored reports deleted false.
     */
    synchronized JSONObject delete(String id) throws JSONException {
        String[] key = {id(id)};
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            JSONArray found = summaries("WHERE id = ?", key);
            if (found.length() > 0 && !"stopped".equals(found.getJSONObject(0).getString("status"))) {
                throw new IllegalArgumentException("Stop this track before deleting it.");
            }
            db.delete("track_points", "track_id = ?", key);
            int deleted = db.delete("tracks", "id = ?", key);
            db.setTransactionSuccessful();
            return new JSONObject().put("deleted", deleted > 0);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores tracks in the form get returns, as stopped tracks, all in one transaction: one invalid
     * track or point refuses the whole import. A track whose id is already stored is skipped.
     */
    synchronized JSONObject importTracks(JSONArray tracks) throws JSONException {
        if (tracks == null) throw new IllegalArgumentException("The track backup is missing.");
        SQLiteDatabase db = helper.getWritableDatabase();
        int imported = 0, skipped = 0;
        db.beginTransaction();
        try {
            for (int index = 0; index < tracks.length(); index++) {
                JSONObject track = tracks.optJSONObject(index);
                JSONArray segments = track == null ? null : track.optJSONArray("segments");
                long created = track == null ? 0 : track.optLong("createdAtMs", 0);
                if (segments == null || created <= 0) {
                    throw new IllegalArgumentException("A track in the backup is not valid.");
                }
                String id = id(track.optString("id", null));
                if (summaries("WHERE id = ?", new String[] {id}).length() > 0) {
                    skipped++;
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("name", name(track.optString("name", "")));
                values.put("status", "stopped");
                values.put("message", "");
                values.put("created_ms", created);
                values.put("updated_ms", track.optLong("updatedAtMs", created));
                values.put("segment", Math.max(0, segments.length() - 1));
                values.put("new_segment", 0);
                db.insertOrThrow("tracks", null, values);
                for (int segment = 0; segment < segments.length(); segment++) {
                    JSONArray points = segments.optJSONArray(segment);
                    if (points == null) throw new IllegalArgumentException("A track segment in the backup is not valid.");
                    for (int at = 0; at < points.length(); at++) {
                        JSONObject point = points.optJSONObject(at);
                        double longitude = point == null ? Double.NaN : point.optDouble("longitude");
                        double latitude = point == null ? Double.NaN : point.optDouble("latitude");
                        double accuracy = point == null ? Double.NaN : point.optDouble("accuracy");
                        long time = point == null ? 0 : point.optLong("timeMs", 0);
                        if (!Double.isFinite(longitude) || Math.abs(longitude) > 180
                                || !Double.isFinite(latitude) || Math.abs(latitude) > 90
                                || !Double.isFinite(accuracy) || accuracy <= 0 || time <= 0) {
                            throw new IllegalArgumentException("A track point in the backup is not valid.");
                        }
                        insertPoint(db, id, segment, longitude, latitude, time, accuracy);
                    }
                }
                imported++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return new JSONObject().put("imported", imported).put("skipped", skipped);
    }

    synchronized void close() {
        helper.close();
    }

    private static void insertPoint(SQLiteDatabase db, String id, long segment, double longitude,
            double latitude, long time, double accuracy) {
        ContentValues point = new ContentValues();
        point.put("track_id", id);
        point.put("segment", segment);
        point.put("longitude", longitude);
        point.put("latitude", latitude);
        point.put("time_ms", time);
        point.put("accuracy", accuracy);
        db.insertOrThrow("track_points", null, point);
    }

    private JSONObject summary(String id) throws JSONException {
        JSONArray found = summaries("WHERE id = ?", new String[] {id});
        if (found.length() == 0) throw new IllegalArgumentException("This track is no longer stored.");
        return found.getJSONObject(0);
    }

    private JSONArray summaries(String clause, String[] args) throws JSONException {
        JSONArray out = new JSONArray();
        try (Cursor row = helper.getReadableDatabase().rawQuery(SUMMARY + clause, args)) {
            while (row.moveToNext()) {
                out.put(new JSONObject().put("id", row.getString(0)).put("name", row.getString(1))
                        .put("status", row.getString(2)).put("message", row.getString(3))
                        .put("createdAtMs", row.getLong(4)).put("updatedAtMs", row.getLong(5))
                        .put("pointCount", row.getLong(6)));
            }
        }
        return out;
    }
}
