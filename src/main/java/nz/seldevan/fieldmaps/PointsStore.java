/*
 * Keeps the points the page saves, the app's field notes, in the private SQLite database
 * "points.db". The page owns the shape of a point, so each one is kept as the JSON object it sent,
 * after checking the parts the app relies on: its id, its position, its text and the ids of its
 * photos. MainActivity checks that every listed photo is stored before it calls the store, and
 * hands list() to PhotoStore so a photo a point still shows is never deleted. Every method is
 * synchronized on the store.
 */
package nz.seldevan.fieldmaps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PointsStore {
    private final SQLiteOpenHelper helper;

    PointsStore(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "points.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE points (id TEXT PRIMARY KEY, json TEXT NOT NULL)");
            }

            @Override public void onUpgrade(SQLiteDatabase db, int from, int to) { }
        };
    }

    /**
     * Every stored point, in the order they were first saved.
     */
    synchronized JSONArray list() throws JSONException {
        JSONArray out = new JSONArray();
        try (Cursor row = helper.getReadableDatabase().rawQuery(
                "SELECT json FROM points ORDER BY rowid", null)) {
            while (row.moveToNext()) out.put(new JSONObject(row.getString(0)));
        }
        return out;
    }

    /**
     * Stores a new point, or replaces the stored point with the same id, and returns it.
     */
    synchronized JSONObject save(JSONObject point) throws JSONException {
        String id = check(point);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("json", point.toString());
        if (db.update("points", values, "id = ?", new String[] {id}) == 0) {
            values.put("id", id);
            db.insertOrThrow("points", null, values);
        }
        return point;
    }

    /**
     * Replaces the name, note and photoIds that args gives of the stored point args.id, keeping its
     * other fields, and returns the point.
     */
    synchronized JSONObject updateText(JSONObject args) throws JSONException {
        JSONObject point = find(TrackStore.id(args.optString("id", null)));
        if (point == null) throw new IllegalArgumentException("This point is no longer saved.");
        for (String key : new String[] {"name", "note", "photoIds"}) {
            if (args.has(key)) point.put(key, args.get(key));
        }
        return save(point);
    }

    synchronized JSONObject delete(JSONObject args) throws JSONException {
        int deleted = helper.getWritableDatabase().delete("points", "id = ?",
                new String[] {TrackStore.id(args.optString("id", null))});
        return new JSONObject().put("deleted", deleted > 0);
    }

    /**
     * Stores the points of a backup in one transaction, each checked as save checks it, so one
     * invalid point refuses the whole import. A point whose id is already stored is kept as it is.
     */
    synchronized JSONObject importPoints(JSONArray points) throws JSONException {
        SQLiteDatabase db = helper.getWritableDatabase();
        int imported = 0, skipped = 0;
        db.beginTransaction();
        try {
            for (int index = 0; index < points.length(); index++) {
                JSONObject point = points.optJSONObject(index);
                if (point == null) throw new IllegalArgumentException("A point in the backup is not valid.");
                String id = check(point);
                if (find(id) != null) {
                    skipped++;
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("json", point.toString());
                db.insertOrThrow("points", null, values);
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

    private JSONObject find(String id) throws JSONException {
        try (Cursor row = helper.getReadableDatabase().rawQuery(
                "SELECT json FROM points WHERE id = ?", new String[] {id})) {
            return row.moveToFirst() ? new JSONObject(row.getString(0)) : null;
        }
    }

    /**
     * Returns the point's id after checking it, the latitude and longitude (finite numbers in
     * range), name and note (text when present) and photoIds (an array of ids when present).
     */
    private static String check(JSONObject point) throws JSONException {
        String id = TrackStore.id(point.optString("id", null));
        Object latitude = point.opt("latitude"), longitude = point.opt("longitude");
        if (!(latitude instanceof Number) || !(longitude instanceof Number)
                || !(Math.abs(((Number) latitude).doubleValue()) <= 90)
                || !(Math.abs(((Number) longitude).doubleValue()) <= 180)) {
            throw new IllegalArgumentException("The point's position is not valid.");
        }
        for (String key : new String[] {"name", "note"}) {
            if (!point.isNull(key) && !(point.get(key) instanceof String)) {
                throw new IllegalArgumentException("The point's " + key + " must be text.");
            }
        }
        if (!point.isNull("photoIds")) {
            JSONArray photos = point.optJSONArray("photoIds");
            if (photos == null) throw new IllegalArgumentException("The point's photo list is not valid.");
            for (int index = 0; index < photos.length(); index++) TrackStore.id(photos.optString(index, null));
        }
        return id;
    }
}
