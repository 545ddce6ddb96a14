/*
 * Drives MainActivity through Host, which hands JSON requests to the bridge's postMessage and
 * reads replies back out of the scripts the app sends to the page. Each test builds a fresh Host,
 * with or without the location and notification permissions granted. Bridge calls that wait on the
 * user, such as pickers and permission prompts, return null from Host.call until the test answers
 * them; Host.result then finds the late reply by the same request id. Besides the bridge, the
 * tests drive the WebView client and chrome client directly, for served files, links, file inputs
 * and JavaScript dialogs.
 */
package nz.seldevan.fieldmaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Origin the tests treat as the app's own page; requests to another host get 403, as the
     * refused list below checks.
     */
    private static final String HOME = "https://appassets.androidplatform.net/field-pdf/";

    /**
     * Reads the message of a failed reply; getJSONObject throws when the reply has no error
     * object, so use it only where a failure is expected.
     */
    private static String message(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void getInfoAnswersVersionAndPlatform() throws Exception {
        // Host(true) grants permissions up front, so the reply arrives at once and is nested under
        // "result".
        JSONObject reply = new Host(true).call("getInfo", new JSONObject());
        assertEquals("0.3.2", reply.getJSONObject("result").getString("version"));
        assertEquals("android", reply.getJSONObject("result").getString("platform"));
    }

    @Test
    public void servesBundledFilesAndRefusesEverythingElse() throws Exception {
        Host host = new Host(true);
        WebViewClient client = host.page.getWebViewClient();
        // The bare directory URL gives the HTML page with a Content-Security-Policy header, while
        // the script below gets none, so the policy is set on the page only.
        WebResourceResponse home = client.shouldInterceptRequest(host.webView, Host.request("GET", HOME));
        assertEquals("text/html", home.getMimeType());
        assertTrue(home.getResponseHeaders().get("Content-Security-Policy").contains("default-src 'none'"));
        assertTrue(new String(home.getData().readAllBytes(), StandardCharsets.UTF_8).contains("app.js"));
        WebResourceResponse script = client.shouldInterceptRequest(host.webView, Host.request("GET", HOME + "app.js"));
        assertEquals(200, script.getStatusCode());
        assertEquals("application/javascript", script.getMimeType());
        assertNull(script.getResponseHeaders().get("Content-Security-Policy"));
        // Paired index by index with status: hidden files, dot-dot paths, sw.js, update/ and a
        // foreign host give 403, POST gives 405, and an unknown file or photo path gives 404. The
        // URL is the assertion message, so a failure names the request.
        String[][] refused = {{"GET", HOME + ".hidden"}, {"GET", HOME + "a/../index.html"},
            {"GET", HOME + "sw.js"}, {"GET", HOME + "update/x.js"}, {"GET", "https://example.org/field-pdf/"},
            {"POST", HOME}, {"GET", HOME + "missing.js"}, {"GET", HOME + "__photos/x.jpg"}};
        int[] status = {403, 403, 403, 403, 403, 405, 404, 404};
        for (int index = 0; index < refused.length; index++) {
            assertEquals(refused[index][1], status[index], client.shouldInterceptRequest(host.webView,
                    Host.request(refused[index][0], refused[index][1])).getStatusCode());
        }
    }

    @Test
    public void locationFixesBecomeEventsUntilStopped() throws Exception {
        Host host = new Host(true);
        assertTrue(host.call("startLocation", new JSONObject()).getJSONObject("result").getBoolean("watching"));
        // Host.fix moves the clock three seconds before each fix, so every simulated fix is new
        // enough to be passed on as a location event.
        host.fix(-41.2865, 174.7762, 4);
        JSONObject coords = host.events("seldevan-native-location").get(0).getJSONObject("coords");
        assertEquals(-41.2865, coords.getDouble("latitude"), 1e-9);
        assertEquals(4, coords.getDouble("accuracy"), 0);
        // The stop reply reports "active" where the start reply reported "watching"; after it a
        // further fix adds no event, so the count stays at one.
        assertFalse(host.call("stopLocation", new JSONObject()).getJSONObject("result").getBoolean("active"));
        host.fix(-41.2866, 174.7762, 4);
        assertEquals(1, host.events("seldevan-native-location").size());
    }

    @Test
    public void refusedPermissionPromptGivesPermissionDenied() throws Exception {
        Host host = new Host(false);
        // Without permissions startLocation opens a prompt instead of answering, so no reply
        // exists yet.
        assertNull(host.call("startLocation", new JSONObject()));
        String[] asked = shadowOf(host.activity).getLastRequestedPermission().requestedPermissions;
        // Answers the prompt directly with request code 102, passing back the asked permissions
        // and a denial for each.
        host.activity.onRequestPermissionsResult(102, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Needed because onRequestPermissionsResult was called outside Host, so the looper and
        // workers have not yet run.
        host.settle();
        // The refusal shows up twice: as the pending call's error code and as a location-error
        // event with numeric code 1.
        assertEquals("permission_denied", host.result().getJSONObject("error").getString("code"));
        assertEquals(1, host.events("seldevan-native-location-error").get(0).getInt("code"));
    }

    @Test
    public void compassGivesMagneticThenTrueHeadingWhileLocationRuns() throws Exception {
        Host host = new Host(true);
        host.call("startLocation", new JSONObject());
        assertTrue(host.call("startCompass", new JSONObject()).getJSONObject("result").getBoolean("active"));
        // Before any fix there is no declination, so only the magnetic heading is filled in.
        host.compass(90);
        JSONObject magnetic = host.events("seldevan-native-heading").get(0);
        assertEquals(90, magnetic.getDouble("magneticHeadingDegrees"), 0.5);
        assertTrue(magnetic.isNull("trueHeadingDegrees"));
        host.fix(-41.2865, 174.7762, 4);
        // After the fix, true heading equals magnetic plus declination: with a declination of 22.5
        // the reading at 90 should give 112.5.
        host.compass(90);
        JSONObject corrected = host.events("seldevan-native-heading").get(1);
        double declination = corrected.getDouble("declinationDegrees");
        assertTrue(declination > 20 && declination < 25);
        assertEquals(90 + declination, corrected.getDouble("trueHeadingDegrees"), 0.5);
        assertFalse(host.call("stopCompass", new JSONObject()).getJSONObject("result").getBoolean("active"));
    }

    @Test
    public void compassRefusesStaleTiltedOrInaccurateReadingsAndOldDeclination() throws Exception {
        Host host = new Host(true);
        host.call("startLocation", new JSONObject());
        host.call("startCompass", new JSONObject());
        // Each array is x, y, z, w of the rotation quaternion and then the heading accuracy. This
        // reading is stamped three seconds before it arrives.
        host.rotation(new float[] {0, 0, 0, 1, 0.1f}, 3_000_000_000L);
        // 0.7071 is about sin 45°, so this is a quarter turn about x and tilts the phone off flat.
        host.rotation(new float[] {0.7071f, 0, 0, 0.7071f, 0.1f}, 0);
        // Its length is about 0.707 rather than 1, and the next reading has a heading accuracy of
        // 1.
        host.rotation(new float[] {0, 0, 0.5f, 0.5f, 0.1f}, 0);
        host.rotation(new float[] {0, 0, 0, 1, 1f}, 0);
        host.fix(-41.2865, 174.7762, 4);
        host.compass(0);
        // Twenty seconds with no new fix make the declination from the fix old, so the last
        // reading has no true heading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        host.compass(0);
        List<String> codes = new ArrayList<>();
        for (JSONObject status : host.events("seldevan-native-heading-status")) codes.add(status.getString("code"));
        // The asserted codes run in the same order as the six readings; subList skips any status
        // sent before the stale one.
        assertEquals(List.of("COMPASS_STALE", "COMPASS_TILT", "COMPASS_UNRELIABLE", "COMPASS_CALIBRATION",
                "COMPASS_OK", "COMPASS_WAITING_LOCATION"), codes.subList(codes.indexOf("COMPASS_STALE"), codes.size()));
        List<JSONObject> headings = host.events("seldevan-native-heading");
        // Only three of the six readings produce heading events; the rest are reported through
        // status events alone.
        assertEquals(3, headings.size());
        assertFalse(headings.get(0).getBoolean("reliable"));
        assertFalse(headings.get(1).isNull("trueHeadingDegrees"));
        assertTrue(headings.get(2).isNull("trueHeadingDegrees"));
    }

    @Test
    public void copyTextPutsTextOnTheClipboard() throws Exception {
        Host host = new Host(true);
        host.call("copyText", new JSONObject().put("text", "-41.2865, 174.7762"));
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("-41.2865, 174.7762", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Missing text is refused with an error rather than copying an empty clip.
        assertEquals("Invalid text.", message(host.call("copyText", new JSONObject())));
    }

    @Test
    public void saveTextWritesThePickedDocumentOrReportsCancel() throws Exception {
        Host host = new Host(true);
        File file = File.createTempFile("track", ".gpx");
        JSONObject args = new JSONObject().put("filename", "track.gpx").put("mimeType", "application/gpx+xml")
                .put("text", "<gpx/>");
        host.call("saveText", args);
        // peek leaves the request queued, so Host.pick can still take it and answer it.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(host.activity).peekNextStartedActivityForResult().intent.getAction());
        // Host.pick backs the returned content URI with the temp file, so the app's write lands in
        // it.
        host.pick(file);
        assertTrue(host.result().getJSONObject("result").getBoolean("saved"));
        assertEquals("<gpx/>", Files.readString(file.toPath()));
        host.call("saveText", args);
        // A cancelled picker is an ordinary result with cancelled true, not an error.
        host.cancel();
        assertTrue(host.result().getJSONObject("result").getBoolean("cancelled"));
        // put changes args itself; a filename holding a slash is refused.
        assertEquals("Invalid export filename.", message(host.call("saveText", args.put("filename", "a/b.gpx"))));
    }

    @Test
    public void binaryExportWritesChunksInOrderOrCancels() throws Exception {
        Host host = new Host(true);
        File file = File.createTempFile("backup", ".json");
        JSONObject start = new JSONObject().put("filename", "backup.json").put("mimeType", "application/json");
        host.call("exportBinaryStart", start);
        host.pick(file);
        // The token from the start reply ties the later chunk, finish and cancel calls to this
        // export.
        JSONObject token = new JSONObject().put("token", host.result().getJSONObject("result").getString("token"));
        // Each chunk call copies the token object first, so adding base64 leaves token holding
        // only the token for finish.
        host.call("exportBinaryChunk", new JSONObject(token.toString()).put("base64", "AAEC"));
        host.call("exportBinaryChunk", new JSONObject(token.toString()).put("base64", "AwQ="));
        // "AAEC" decodes to 0, 1, 2 and "AwQ=" to 3, 4, so finish counts 5 bytes written in
        // arrival order.
        assertEquals(5, host.call("exportBinaryFinish", token).getJSONObject("result").getInt("bytes"));
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, Files.readAllBytes(file.toPath()));
        host.call("exportBinaryStart", start);
        host.pick(File.createTempFile("backup", ".json"));
        token.put("token", host.result().getJSONObject("result").getString("token"));
        assertTrue(host.call("exportBinaryCancel", token).getJSONObject("result").getBoolean("cancelled"));
        // Once cancelled, the token no longer names an export, so finish is refused.
        assertEquals("This file export is no longer active.", message(host.call("exportBinaryFinish", token)));
    }

    @Test
    public void fileInputOpensPickerAndReturnsPickedContentUris() throws Exception {
        Host host = new Host(true);
        List<Uri[]> picked = new ArrayList<>();
        // The accept strings mix a comma list with an upper-case extension; the intent's MIME list
        // shows they are split and mapped, giving three types from two strings.
        host.choose(picked::add, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".json, image/png", ".JPG");
        Intent intent = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
        assertArrayEquals(new String[] {"application/json", "image/png", "image/jpeg"},
                intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/1"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/2")));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/3")));
        Intent data = new Intent();
        data.setClipData(clip);
        // Answered directly, not through Host.pick, so the reply can carry several URIs as
        // ClipData; -1 is RESULT_OK. The file: URI is dropped and only the two content URIs reach
        // the callback.
        shadowOf(host.activity).receiveResult(intent, -1, data);
        assertArrayEquals(new Uri[] {Uri.parse("content://docs/1"), Uri.parse("content://docs/3")}, picked.get(0));
    }

    @Test
    public void backAsksThePageFirstAndDialogsAndLinksAnswer() throws Exception {
        Host host = new Host(true);
        // "true" means the page handled Back itself, so the app stays in front; "false" lets it
        // move to the background.
        assertFalse(host.back("true"));
        assertTrue(host.back("false"));

        List<Boolean> answers = new ArrayList<>();
        JsResult.ResultReceiver receiver = result -> answers.add(result.getResult());
        WebChromeClient chrome = host.page.getWebChromeClient();
        chrome.onJsAlert(host.webView, HOME, "Saved.", new JsResult(receiver));
        host.press("OK");
        JsResult refused = new JsResult(receiver);
        chrome.onJsConfirm(host.webView, HOME, "Delete?", refused);
        host.press("Cancel");
        // Only the alert's confirmation reaches the receiver; the refused confirm is checked
        // through the shadow's cancelled flag.
        assertEquals(List.of(true), answers);
        assertTrue(shadowOf(refused).wasCancelled());

        WebViewClient client = host.page.getWebViewClient();
        // A link to the app's own origin stays in the WebView, starting no activity; a foreign
        // link is claimed and opened with ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(host.webView, Host.request("GET", HOME)));
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(host.webView, Host.request("GET", "https://example.org/map")));
        Intent browser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/map", browser.getDataString());
    }

    @Test
    public void bridgeIgnoresUnreadableMessagesAndLimitsPendingRequests() throws Exception {
        // Without permissions every startLocation waits on the unanswered prompt, which is what
        // fills the pending list below.
        Host host = new Host(false);
        // An id of 121 characters, a missing id and a text of 8.4 million characters are each
        // dropped without any reply.
        host.post("{\"id\":\"" + "x".repeat(121) + "\",\"method\":\"getInfo\"}");
        host.post("{\"method\":\"getInfo\"}");
        host.post("{\"id\":\"big\",\"method\":\"copyText\",\"args\":{\"text\":\"" + "x".repeat(8_400_000) + "\"}}");
        assertTrue(host.events("seldevan-native-result").isEmpty());
        // A well-formed request for an unknown method still gets an error reply.
        assertEquals("UNKNOWN_METHOD", host.call("fly", new JSONObject()).getJSONObject("error").getString("code"));
        // With 32 requests pending, even getInfo, which needs no prompt, is refused as BUSY.
        for (int waiting = 0; waiting < 32; waiting++) assertNull(host.call("startLocation", new JSONObject()));
        assertEquals("BUSY", host.call("getInfo", new JSONObject()).getJSONObject("error").getString("code"));
    }
}
