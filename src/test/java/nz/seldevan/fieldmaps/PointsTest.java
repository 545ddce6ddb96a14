/*
 * Exercises the point requests made through Host.call: saving, listing, editing text and photo
 * links, deleting, importing, and refusing malformed input. Each test builds its own Host and
 * reads replies whose "ok" flag selects either a "result" or an "error" carrying a code and a
 * message. The first test carries state across its steps: a listing taken early is imported later
 * as a backup, and a photo linked by an edit blocks that photo's deletion until the point holding
 * it is deleted.
 */
package nz.seldevan.fieldmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;

import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PointsTest {
    /**
     * Builds a valid point with a random UUID id, fixed coordinates, an empty note and no photos;
     * tests change one field to make it invalid.
     */
    private static JSONObject point(String name) throws Exception {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("latitude", -41.28)
                .put("longitude", 174.77).put("name", name).put("note", "").put("photoIds", new JSONArray());
    }

    /**
     * Reduces a reply to "ok" or its error code, so success and each refusal compare as one
     * string.
     */
    private static String code(JSONObject reply) throws Exception {
        return reply.getBoolean("ok") ? "ok" : reply.getJSONObject("error").getString("code");
    }

    @Test
    public void savesEditsAttachesPhotosDeletesAndImportsPoints() throws Exception {
        Host host = new Host(true);
        JSONObject first = point("Gate"), second = point("Hut");
        host.call("pointsSave", new JSONObject().put("point", first));
        host.call("pointsSave", new JSONObject().put("point", second));
        // Taken while both points exist and before any edit, so it later serves as the backup for
        // pointsImport.
        JSONArray backup = host.call("pointsList", new JSONObject()).getJSONArray("result");
        assertEquals(2, backup.length());
        host.call("photoPick", new JSONObject());
        host.pick(Host.jpeg(8, 8, ExifInterface.ORIENTATION_NORMAL));
        // The picked photo's id is read from host.result(), the reply delivered after the pick,
        // not from the photoPick call itself.
        JSONObject photo = new JSONObject().put("id", host.result().getJSONObject("result").getString("id"));
        JSONObject edited = host.call("pointsUpdateText", new JSONObject().put("id", first.getString("id"))
                .put("name", "Top gate").put("note", "Locked").put("photoIds", new JSONArray().put(photo.getString("id"))))
                .getJSONObject("result");
        assertEquals("Top gate", edited.getString("name"));
        // The update sets only name, note and photoIds; the unchanged latitude shows the
        // coordinates are kept.
        assertEquals(-41.28, edited.getDouble("latitude"), 0);
        // Refused because the edited point still lists this photo in its photoIds.
        assertEquals("Save the point with this photo removed before deleting the photo.",
                host.call("photoDelete", photo).getJSONObject("error").getString("message"));
        assertTrue(host.call("pointsDelete", new JSONObject().put("id", first.getString("id")))
                .getJSONObject("result").getBoolean("deleted"));
        // The same delete succeeds once the point that listed the photo is gone.
        assertEquals("ok", code(host.call("photoDelete", photo)));
        // The backup holds Gate and Hut; Hut is still stored and is skipped, while the deleted
        // Gate is imported, giving 1 and 1.
        JSONObject imported = host.call("pointsImport", new JSONObject().put("points", backup))
                .getJSONObject("result");
        assertEquals(1, imported.getInt("imported"));
        assertEquals(1, imported.getInt("skipped"));
        JSONArray restored = host.call("pointsList", new JSONObject()).getJSONArray("result");
        assertEquals(2, restored.length());
        // The restored Gate matches the backup copy, so it carries the pre-edit name and note
        // rather than the edit.
        assertTrue(restored.toString().contains(first.toString()));
        // A null id and a latitude of 91 are both refused.
        assertEquals("INVALID_POINT", code(host.call("pointsSave", new JSONObject().put("point",
                point("No id").put("id", JSONObject.NULL)))));
        assertEquals("INVALID_POINT", code(host.call("pointsSave", new JSONObject().put("point",
                point("North").put("latitude", 91)))));
    }

    @Test
    public void invalidPointsAndRequestsAreRefusedWithoutChanges() throws Exception {
        Host host = new Host(true);
        assertEquals("INVALID_POINT", code(host.call("pointsSave", new JSONObject().put("point",
                point("Gate").put("note", 5)))));
        assertEquals("INVALID_POINT", code(host.call("pointsSave", new JSONObject().put("point",
                point("Gate").put("photoIds", new JSONArray().put("photo"))))));
        // Updating an id that was never saved is reported as INVALID_POINT.
        assertEquals("INVALID_POINT", code(host.call("pointsUpdateText", point("Gone"))));
        // One bad longitude refuses the whole batch; the empty listing below shows the good point
        // was not stored either.
        assertEquals("INVALID_POINT", code(host.call("pointsImport", new JSONObject().put("points",
                new JSONArray().put(point("Good")).put(point("Bad").put("longitude", "east"))))));
        assertEquals("INVALID_POINT", code(host.call("pointsImport", new JSONObject().put("points",
                new JSONArray().put(JSONObject.NULL)))));
        // A 50,000-character name exceeds the request size limit.
        assertEquals("The point request is too large.", host.call("pointsSave", new JSONObject()
                .put("point", point("x".repeat(50_000)))).getJSONObject("error").getString("message"));
        // 10,001 entries exceed the 10,000 limit; the refusal names the count even though the
        // entries are plain numbers.
        assertEquals("Import at most 10,000 points at a time.", host.call("pointsImport",
                new JSONObject().put("points", new JSONArray(Collections.nCopies(10_001, 1))))
                .getJSONObject("error").getString("message"));
        // None of the refused requests above stored anything.
        assertEquals(0, host.call("pointsList", new JSONObject()).getJSONArray("result").length());
        // Deleting an unknown id answers deleted false rather than an error.
        assertFalse(host.call("pointsDelete", point("Gone")).getJSONObject("result").getBoolean("deleted"));
    }
}
