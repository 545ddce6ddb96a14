/*
 * Tests photo storage through the bridge, using Host to answer the picker and camera and Host.jpeg
 * to make red JPEGs with a chosen EXIF orientation. A picked or captured photo is stored, then
 * listed, read in base64 chunks, served at its URL and deleted. Restores write chunks under a
 * token and are checked against their metadata when finished. Chunk reads check their range and
 * number types, and the camera content provider accepts only one form of URI and mode.
 */
package nz.seldevan.fieldmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    @Test
    public void pickedPhotoIsStoredUprightListedReadServedAndDeleted() throws Exception {
        Host host = new Host(true);
        host.call("photoPick", new JSONObject());
        // Rotate-90 EXIF on a 40 by 20 image is stored upright, so the reported width and height
        // swap to 20 and 40.
        host.pick(Host.jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90));
        JSONObject photo = host.result().getJSONObject("result");
        assertEquals(20, photo.getInt("width"));
        assertEquals(40, photo.getInt("height"));
        String id = photo.getString("id");
        assertEquals(id, host.call("photoList", new JSONObject()).getJSONArray("result")
                .getJSONObject(0).getString("id"));
        // 262144 is the largest length accepted, and it covers this small file, so one read
        // reaches eof and decodes to exactly the stored byte count.
        JSONObject chunk = host.call("photoReadChunk", new JSONObject().put("id", id)
                .put("offset", 0).put("length", 262144)).getJSONObject("result");
        assertTrue(chunk.getBoolean("eof"));
        assertEquals(photo.getLong("bytes"), Base64.decode(chunk.getString("base64"), 0).length);
        WebResourceResponse served = host.page.getWebViewClient().shouldInterceptRequest(host.webView,
                Host.request("GET", photo.getString("url")));
        assertEquals(200, served.getStatusCode());
        assertEquals("image/jpeg", served.getMimeType());
        assertTrue(host.call("photoDelete", new JSONObject().put("id", id))
                .getJSONObject("result").getBoolean("deleted"));
        assertEquals(0, host.call("photoList", new JSONObject()).getJSONArray("result").length());
    }

    @Test
    public void cameraWritesThroughProviderAndPhotoIsStored() throws Exception {
        Host host = new Host(true);
        // Host.pick sees the capture action and writes the JPEG to the URI given in EXTRA_OUTPUT
        // rather than returning a document URI.
        host.call("photoCapture", new JSONObject());
        host.pick(Host.jpeg(30, 10, ExifInterface.ORIENTATION_NORMAL));
        JSONObject photo = host.result().getJSONObject("result");
        // With normal orientation the size is kept as taken, 30 wide.
        assertEquals(30, photo.getInt("width"));
        assertEquals(1, host.call("photoList", new JSONObject()).getJSONArray("result").length());
        host.call("photoCapture", new JSONObject());
        host.cancel();
        assertTrue(host.result().getJSONObject("result").getBoolean("cancelled"));
    }

    @Test
    public void restoreStoresCheckedJpegAndRefusesShortOrMismatchingUploads() throws Exception {
        Host host = new Host(true);
        byte[] bytes = Files.readAllBytes(Host.jpeg(16, 8, ExifInterface.ORIENTATION_NORMAL).toPath());
        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        JSONObject metadata = new JSONObject().put("id", id).put("filename", "a.jpg")
                .put("mimeType", "image/jpeg").put("bytes", bytes.length).put("width", 16)
                .put("height", 8).put("createdAtMs", 1000);
        // The first restore sends one byte fewer than the metadata's bytes; the second copies the
        // metadata and claims width 17 for a 16-pixel image, leaving metadata intact for later
        // use.
        assertEquals("Photo backup ended before all bytes arrived.",
                restore(host, id, metadata, Arrays.copyOf(bytes, bytes.length - 1)));
        assertEquals("The restored photo does not match its metadata.",
                restore(host, id, new JSONObject(metadata.toString()).put("width", 17), bytes));
        // Neither failed restore leaves a photo behind; the correct one then stores exactly the
        // sent bytes.
        assertEquals(0, host.call("photoList", new JSONObject()).getJSONArray("result").length());
        assertNull(restore(host, id, metadata, bytes));
        assertEquals(bytes.length, host.call("photoList", new JSONObject()).getJSONArray("result")
                .getJSONObject(0).getInt("bytes"));
        String token = host.call("photoWriteStart", new JSONObject().put("id", id)
                .put("metadata", metadata)).getJSONObject("result").getString("token");
        // One byte past the metadata's size is refused at the chunk itself, before any finish;
        // flag 2 is Base64.NO_WRAP.
        byte[] longer = Arrays.copyOf(bytes, bytes.length + 1);
        assertEquals("Photo backup is longer than its metadata.", host.call("photoWriteChunk",
                new JSONObject().put("token", token).put("base64", Base64.encodeToString(longer, 2)))
                .getJSONObject("error").getString("message"));
    }

    /** Restores bytes under metadata through the bridge; returns the error message, or null. */
    private static String restore(Host host, String id, JSONObject metadata, byte[] bytes) throws Exception {
        // Each restore opens a new token, sends all bytes as one chunk and lets finish decide.
        String token = host.call("photoWriteStart", new JSONObject().put("id", id)
                .put("metadata", metadata)).getJSONObject("result").getString("token");
        host.call("photoWriteChunk", new JSONObject().put("token", token)
                .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP)));
        JSONObject finish = host.call("photoWriteFinish", new JSONObject().put("token", token));
        // The reply's ok flag tells success from failure, so null means the photo was stored.
        return finish.getBoolean("ok") ? null : finish.getJSONObject("error").getString("message");
    }

    @Test
    public void readRangeAndNumbersAreChecked() throws Exception {
        Host host = new Host(true);
        host.call("photoPick", new JSONObject());
        host.pick(Host.jpeg(8, 8, ExifInterface.ORIENTATION_NORMAL));
        JSONObject photo = host.result().getJSONObject("result");
        JSONObject read = new JSONObject().put("id", photo.getString("id")).put("length", 4);
        // read is one object changed by each put, so earlier fields carry over. An offset equal to
        // the size gives eof with empty data, and one past it is out of range.
        JSONObject end = host.call("photoReadChunk", read.put("offset", photo.getLong("bytes")))
                .getJSONObject("result");
        assertTrue(end.getBoolean("eof"));
        assertEquals("", end.getString("base64"));
        assertEquals("Invalid photo read range.", error(host, read.put("offset", photo.getLong("bytes") + 1)));
        // Offset must be a whole JSON number: 1.5 and the string "0" are both refused.
        assertEquals("Invalid offset.", error(host, read.put("offset", 1.5)));
        assertEquals("Invalid offset.", error(host, read.put("offset", "0")));
        // Offset is reset to 0 here so only the length is wrong; lengths above 262144 or of zero
        // are refused.
        assertEquals("Invalid length.", error(host, read.put("offset", 0).put("length", 262145)));
        assertEquals("Invalid length.", error(host, read.put("length", 0)));
    }

    /**
     * Throws from getJSONObject when the read succeeds, so use it only for reads expected to fail.
     */
    private static String error(Host host, JSONObject read) throws Exception {
        return host.call("photoReadChunk", read).getJSONObject("error").getString("message");
    }

    @Test
    public void providerServesOnlyCameraFilesOfOneForm() throws Exception {
        Host host = new Host(true);
        String base = "content://nz.seldevan.fieldmaps.photos/camera/";
        String name = "0f8fad5b-d9cb-469f-a165-70867728950e.jpg";
        ContentResolver resolver = host.app.getContentResolver();
        // Only a lower-case UUID name ending in .jpg, directly under camera/, has a type. An
        // upper-cased name, a query, an extra path segment, another folder or a mangled extension
        // all get null.
        assertEquals("image/jpeg", resolver.getType(Uri.parse(base + name)));
        for (String bad : new String[] {base + name.toUpperCase(), base + name + "?x=1",
                base + "x/" + name, "content://nz.seldevan.fieldmaps.photos/other/" + name,
                base + "0f8fad5b-d9cb-469f-a165-70867728950ejpg0"}) {
            assertNull(bad, resolver.getType(Uri.parse(bad)));
        }
        // An unknown open mode fails with FileNotFoundException carrying the provider's message.
        try {
            resolver.openFileDescriptor(Uri.parse(base + name), "x");
            fail("mode x opened");
        } catch (FileNotFoundException expected) {
            assertEquals("Unsupported camera file mode.", expected.getMessage());
        }
    }
}
