package nz.seldevan.fieldmaps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements LocationListener {
  private static final String VERSION = "0.3.2";
  private static final String ORIGIN = "https://appassets.androidplatform.net";
  private static final String PREFIX = "/field-pdf/";
  private static final String HOME = ORIGIN + PREFIX;
  private static final int MAX_MESSAGE_CHARS = 8_400_000;
  private static final int PICK_PDF = 100, SAVE_TEXT = 101, LOCATION_PERMISSION = 102, PICK_PHOTO = 103, CAPTURE_PHOTO = 104, SAVE_BINARY = 105, TRACK_LOCATION_PERMISSION = 106, TRACK_NOTIFICATION_PERMISSION = 107;
  // Error codes reported to the page, matching the web geolocation error codes.
  private static final int PERMISSION_DENIED = 1, POSITION_UNAVAILABLE = 2;
  private static final String CSP =
      "default-src 'none'; script-src 'self' 'wasm-unsafe-eval'; connect-src 'self'; "
      + "worker-src 'self' blob:; img-src 'self' data: blob:; font-src 'self' data: blob:; "
      + "style-src 'self' 'unsafe-inline'; frame-src 'none'; object-src 'none'; base-uri 'none'; "
      + "form-action 'none'";

  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService storage = Executors.newSingleThreadExecutor();
  private final Set<String> pendingIds = Collections.synchronizedSet(new HashSet<>());
  private final List<String> locationPermissionReplies = new ArrayList<>();
  private final Map<String, BinaryTransfer> binaryTransfers = new HashMap<>();
  private WebView webView;
  private ValueCallback<Uri[]> filePicker;
  private PendingExport export;
  private PendingBinary binaryPicker;
  private PendingPhotoPick photoPick;
  private PendingTrack pendingTrack;
  private PointsStore points;
  private TrackStore tracks;
  private PhotoStore photos;
  private LocationManager locations;
  private NativeCompass compass;
  private Location lastGps;
  private boolean locationRequested;
  private boolean compassRequested;
  private boolean watching;
  private boolean foreground;
  private boolean permissionPromptOpen;
  private boolean destroyed;
  private long lastFixNanos;
  private OnBackInvokedCallback backCallback;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    points = new PointsStore(this);
    tracks = new TrackStore(this);
    photos = new PhotoStore(this);
    storage.execute(() -> { try { TrackRecordingService.recoverIfIdle(tracks); } catch (RuntimeException ignored) {} });
    locations = (LocationManager) getSystemService(LOCATION_SERVICE);
    compass = new NativeCompass(this,
        () -> getWindowManager().getDefaultDisplay().getRotation(), this::event);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.WHITE);
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
    }
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
      } else {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      return insets;
    });

    webView = new WebView(this);
    webView.setBackgroundColor(Color.WHITE);
    WebView.setWebContentsDebuggingEnabled(false);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setBlockNetworkLoads(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    if (Build.VERSION.SDK_INT >= 29) {
      settings.setForceDark(WebSettings.FORCE_DARK_OFF);
    }
    ServiceWorkerController controller = ServiceWorkerController.getInstance();
    controller.getServiceWorkerWebSettings().setBlockNetworkLoads(true);
    controller.getServiceWorkerWebSettings().setAllowFileAccess(false);
    controller.getServiceWorkerWebSettings().setAllowContentAccess(false);
    controller.setServiceWorkerClient(new ServiceWorkerClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return errorResponse(403, "Service workers are not used by this installed app.");
      }
    });
    webView.addJavascriptInterface(new NativeBridge(), "SeldevanAndroid");
    webView.setWebViewClient(new LocalClient());
    webView.setWebChromeClient(new Chrome());
    root.addView(webView, new FrameLayout.LayoutParams(-1, -1));
    setContentView(root);
    root.requestApplyInsets();
    if (Build.VERSION.SDK_INT >= 33) {
      backCallback = this::handleBack;
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
    }
    webView.loadUrl(HOME);
  }

  @Override
  protected void onResume() {
    super.onResume();
    foreground = true;
    if (webView != null) {
      webView.onResume();
    }
    if (locationRequested && !permissionPromptOpen) {
      beginLocation();
    }
    updateCompass();
    if (pendingTrack != null) {
      main.post(this::continueTrackRequest);
    }
  }

  @Override
  protected void onPause() {
    foreground = false;
    pauseLocation();
    updateCompass();
    if (webView != null) {
      webView.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    destroyed = true;
    locationRequested = false;
    compassRequested = false;
    pauseLocation();
    compass.stop("COMPASS_STOPPED", "Compass is off.");
    if (filePicker != null) {
      filePicker.onReceiveValue(null);
      filePicker = null;
    }
    export = null;
    binaryPicker = null;
    if (photoPick != null) { cleanupCamera(photoPick); photoPick = null; }
    if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
    }
    if (webView != null) {
      webView.removeJavascriptInterface("SeldevanAndroid");
      webView.stopLoading();
      webView.destroy();
      webView = null;
    }
    storage.execute(() -> {
      for (BinaryTransfer transfer : binaryTransfers.values()) {
        cleanupBinary(transfer, true);
      }
      binaryTransfers.clear();
      photos.close();
      points.close();
      tracks.close();
    });
    storage.shutdown();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    handleBack();
  }

  private void handleBack() {
    if (!trustedPage()) {
      moveTaskToBack(true);
      return;
    }
    webView.evaluateJavascript(
        "Boolean(window.seldevanHandleBack && window.seldevanHandleBack())",
        result -> {
          if (!"true".equals(result) && !destroyed) {
            moveTaskToBack(true);
          }
        });
  }

  private boolean trustedPage() {
    return !destroyed && webView != null
        && homeUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()));
  }

  private static boolean localUri(Uri uri) {
    return "https".equalsIgnoreCase(uri.getScheme())
        && "appassets.androidplatform.net".equalsIgnoreCase(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
  }

  private static boolean homeUri(Uri uri) {
    return localUri(uri)
        && (PREFIX.equals(uri.getPath()) || (PREFIX + "index.html").equals(uri.getPath()));
  }

  private WebResourceResponse assetResponse(Uri uri) {
    String path = uri.getPath();
    if (!localUri(uri) || path == null || !path.startsWith(PREFIX) || path.indexOf('\\') >= 0
        || path.indexOf('\u0000') >= 0) {
      return errorResponse(403, "External resources are unavailable.");
    }
    String asset = path.substring(PREFIX.length());
    if (asset.isEmpty()) {
      asset = "index.html";
    }
    // Reject empty, relative and hidden path segments.
    for (String part : asset.split("/", -1)) {
      if (part.isEmpty() || part.equals(".") || part.equals("..") || part.startsWith(".")) {
        return errorResponse(403, "Invalid asset path.");
      }
    }
    if (asset.equals("sw.js") || asset.equals("precache.json") || asset.startsWith("update/")) {
      return errorResponse(403, "Web installation is not used by this app.");
    }
    if (asset.startsWith("__photos/")) {
      try {
        String rest = asset.substring("__photos/".length());
        if (!rest.endsWith(".jpg")) throw new IllegalArgumentException();
        String id = rest.substring(0, rest.length() - 4);
        photos.info(id);
        Map<String, String> headers = Collections.singletonMap("Cache-Control", "no-store");
        return new WebResourceResponse("image/jpeg", null, 200, "OK", headers,
            new FileInputStream(photos.image(id)));
      } catch (Exception ignored) {
        return errorResponse(404, "Photo not found.");
      }
    }
    try {
      InputStream data = getAssets().open("www/" + asset, AssetManager.ACCESS_STREAMING);
      String mime = mimeType(asset);
      Map<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "no-store");
      headers.put("X-Content-Type-Options", "nosniff");
      if (mime.equals("text/html")) {
        headers.put("Content-Security-Policy", CSP);
      }
      return new WebResourceResponse(mime, textMime(mime) ? "UTF-8" : null, 200, "OK",
          headers, data);
    } catch (IOException notFound) {
      return errorResponse(404, "Bundled resource not found.");
    }
  }

  private static boolean textMime(String mime) {
    return mime.startsWith("text/") || mime.equals("application/javascript")
        || mime.equals("application/json") || mime.equals("image/svg+xml");
  }

  private static String mimeType(String path) {
    String value = path.toLowerCase(Locale.ROOT);
    if (value.endsWith(".html")) return "text/html";
    if (value.endsWith(".js") || value.endsWith(".mjs")) return "application/javascript";
    if (value.endsWith(".css")) return "text/css";
    if (value.endsWith(".json") || value.endsWith(".webmanifest")) return "application/json";
    if (value.endsWith(".svg")) return "image/svg+xml";
    if (value.endsWith(".png")) return "image/png";
    if (value.endsWith(".jpg") || value.endsWith(".jpeg")) return "image/jpeg";
    if (value.endsWith(".webp")) return "image/webp";
    if (value.endsWith(".pdf")) return "application/pdf";
    if (value.endsWith(".wasm")) return "application/wasm";
    if (value.endsWith(".ttf")) return "font/ttf";
    if (value.endsWith(".otf")) return "font/otf";
    if (value.endsWith(".woff")) return "font/woff";
    if (value.endsWith(".woff2")) return "font/woff2";
    if (value.endsWith(".txt") || value.endsWith(".md")) return "text/plain";
    return "application/octet-stream";
  }

  private static WebResourceResponse errorResponse(int status, String message) {
    return new WebResourceResponse("text/plain", "UTF-8", status,
        status == 404 ? "Not Found" : "Blocked",
        Collections.singletonMap("Cache-Control", "no-store"),
        new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
  }

  private void openExternal(Uri uri) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (ActivityNotFoundException missing) {
      Toast.makeText(this, "No browser is available for this link.", Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == PICK_PDF && filePicker != null) {
      ValueCallback<Uri[]> callback = filePicker;
      filePicker = null;
      ArrayList<Uri> uris = new ArrayList<>();
      if (result == RESULT_OK && data != null) {
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 64) {
          Toast.makeText(this, "Choose up to 64 files at a time.", Toast.LENGTH_LONG).show();
        } else if (clip != null) {
          for (int index = 0; index < clip.getItemCount(); index++) {
            addContentUri(uris, clip.getItemAt(index).getUri());
          }
        } else {
          addContentUri(uris, data.getData());
        }
      }
      callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
      return;
    }
    if (request == PICK_PHOTO || request == CAPTURE_PHOTO) {
      PendingPhotoPick pending = photoPick;
      photoPick = null;
      if (pending == null) return;
      if (result != RESULT_OK) {
        cleanupCamera(pending);
        try { respond(pending.id, new JSONObject().put("cancelled", true)); }
        catch (JSONException ignored) {}
        return;
      }
      Uri sourceUri = request == CAPTURE_PHOTO ? pending.uri : (data == null ? null : data.getData());
      if (sourceUri == null || !"content".equalsIgnoreCase(sourceUri.getScheme())) {
        cleanupCamera(pending);
        fail(pending.id, "PHOTO_FAILED", "The selected photo could not be opened.");
        return;
      }
      storage.execute(() -> {
        try {
          Object imported = request == CAPTURE_PHOTO
              ? photos.importFile(pending.file) : photos.importUri(sourceUri);
          respond(pending.id, imported);
        } catch (Exception error) {
          fail(pending.id, "PHOTO_FAILED",
              error.getMessage() == null ? "The photo could not be saved." : error.getMessage());
        } finally {
          main.post(() -> cleanupCamera(pending));
        }
      });
      return;
    }
    if (request == SAVE_BINARY) {
      PendingBinary pending = binaryPicker;
      binaryPicker = null;
      if (pending == null) return;
      if (result != RESULT_OK || data == null || data.getData() == null) {
        try { respond(pending.id, new JSONObject().put("cancelled", true)); }
        catch (JSONException ignored) {}
        return;
      }
      Uri uri = data.getData();
      if (!"content".equalsIgnoreCase(uri.getScheme())) {
        fail(pending.id, "EXPORT_FAILED", "The selected destination is unsupported.");
        return;
      }
      storage.execute(() -> {
        try {
          OutputStream output = getContentResolver().openOutputStream(uri, "wt");
          if (output == null) throw new IOException("The destination could not be opened.");
          String token = UUID.randomUUID().toString();
          binaryTransfers.put(token, new BinaryTransfer(uri, output));
          respond(pending.id, new JSONObject().put("token", token));
        } catch (Exception error) {
          fail(pending.id, "EXPORT_FAILED", "The backup file could not be opened for writing.");
        }
      });
      return;
    }
    if (request != SAVE_TEXT || export == null) {
      return;
    }
    PendingExport pending = export;
    export = null;
    if (result != RESULT_OK || data == null || data.getData() == null) {
      replyExport(pending.id, false, true);
      return;
    }
    Uri uri = data.getData();
    if (!"content".equalsIgnoreCase(uri.getScheme())) {
      fail(pending.id, "EXPORT_FAILED", "The file picker returned an unsupported destination.");
      return;
    }
    storage.execute(() -> {
      try {
        try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
          if (output == null) {
            throw new IOException("Destination unavailable");
          }
          output.write(pending.text.getBytes(StandardCharsets.UTF_8));
          output.flush();
        }
        replyExport(pending.id, true, false);
      } catch (Exception writeFailure) {
        fail(pending.id, "EXPORT_FAILED",
            "The file could not be written. Check the selected location and try again.");
      }
    });
  }

  private static void addContentUri(List<Uri> uris, Uri uri) {
    if (uri != null && "content".equalsIgnoreCase(uri.getScheme()) && !uris.contains(uri)) {
      uris.add(uri);
    }
  }

  private void dispatch(String id, String method, JSONObject args) {
    try {
      switch (method) {
        case "getInfo":
          respond(id, new JSONObject().put("version", VERSION).put("platform", "android"));
          return;
        case "startLocation":
          startLocation(id);
          return;
        case "stopLocation":
          locationRequested = false;
          pauseLocation();
          updateCompass();
          for (String pending : locationPermissionReplies) {
            fail(pending, "LOCATION_STOPPED", "Location was stopped.");
          }
          locationPermissionReplies.clear();
          respond(id, new JSONObject().put("active", false));
          return;
        case "startCompass":
          compassRequested = true;
          updateCompass();
          respond(id, compass.info());
          return;
        case "stopCompass":
          compassRequested = false;
          updateCompass();
          respond(id, compass.info());
          return;
        case "copyText":
          String copied = checkedText(args, "text", 1_000_000);
          ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          clipboard.setPrimaryClip(ClipData.newPlainText("Seldevan Field Maps", copied));
          respond(id, new JSONObject().put("copied", true));
          return;
        case "saveText":
          createExport(id, args);
          return;
        case "photoCapture": choosePhoto(id, true); return;
        case "photoPick": choosePhoto(id, false); return;
        case "exportBinaryStart": createBinaryExport(id, args); return;
        case "exportBinaryChunk":
        case "exportBinaryFinish":
        case "exportBinaryCancel":
          storage.execute(() -> binaryOperation(id, method, args)); return;
        case "photoList":
        case "photoDelete":
        case "photoReadChunk":
        case "photoWriteStart":
        case "photoWriteChunk":
        case "photoWriteFinish":
        case "photoWriteCancel":
          storage.execute(() -> photoOperation(id, method, args)); return;
        case "tracksStart":
        case "tracksResume":
          if (!foreground) throw new IllegalArgumentException(
              "Open the app before starting track recording.");
          if (pendingTrack != null) throw new IllegalArgumentException(
              "Finish the current recording permission request first.");
          pendingTrack = new PendingTrack(id, method, args);
          continueTrackRequest();
          return;
        case "tracksPause":
        case "tracksStop":
          trackCommand(id, method, args); return;
        case "tracksList":
        case "tracksGet":
        case "tracksStatus":
        case "tracksDelete":
        case "tracksImport":
          storage.execute(() -> trackStorageOperation(id, method, args)); return;
        case "pointsList":
        case "pointsSave":
        case "pointsUpdateText":
        case "pointsDelete":
        case "pointsImport":
          int limit = method.equals("pointsImport") ? 8_000_000 : 50_000;
          if (args.toString().length() > limit) {
            throw new IllegalArgumentException("The point request is too large.");
          }
          storage.execute(() -> {
            try {
              Object response;
              if (method.equals("pointsList")) {
                response = points.list();
              } else if (method.equals("pointsSave")) {
                JSONObject point = args.optJSONObject("point");
                if (point == null) {
                  throw new IllegalArgumentException("The point record is missing.");
                }
                photos.require(point.optJSONArray("photoIds"));
                response = points.save(point);
              } else if (method.equals("pointsUpdateText")) {
                photos.require(args.optJSONArray("photoIds"));
                response = points.updateText(args);
              } else if (method.equals("pointsImport")) {
                JSONArray imported = args.optJSONArray("points");
                if (imported == null || imported.length() > 10_000) {
                  throw new IllegalArgumentException(
                      "Import at most 10,000 points at a time.");
                }
                for (int index = 0; index < imported.length(); index++) {
                  photos.require(imported.getJSONObject(index).optJSONArray("photoIds"));
                }
                response = points.importPoints(imported);
              } else {
                response = points.delete(args);
              }
              respond(id, response);
            } catch (IllegalArgumentException | JSONException invalid) {
              fail(id, "INVALID_POINT", invalid.getMessage());
            } catch (Exception storageFailure) {
              fail(id, "POINT_STORAGE_FAILED",
                  "The point database could not be read or saved. "
                      + "Check the phone's available storage.");
            }
          });
          return;
        default:
          fail(id, "UNKNOWN_METHOD", "This app operation is not supported.");
      }
    } catch (Exception failure) {
      fail(id, "INVALID_REQUEST",
          failure.getMessage() == null ? "The request could not be completed." : failure.getMessage());
    }
  }

  private static String checkedText(JSONObject args, String name, int maximum) {
    Object value = args.opt(name);
    if (!(value instanceof String) || ((String) value).length() > maximum
        || ((String) value).indexOf('\u0000') >= 0) {
      throw new IllegalArgumentException("Invalid " + name + ".");
    }
    return (String) value;
  }

  private void createExport(String id, JSONObject args) throws JSONException {
    if (pickerBusy()) {
      fail(id, "BUSY", "Finish the current file or camera dialogue first.");
      return;
    }
    String filename = checkedText(args, "filename", 180);
    if (filename.isEmpty() || filename.contains("/") || filename.contains("\\")
        || filename.equals(".") || filename.equals("..")) {
      throw new IllegalArgumentException("Invalid export filename.");
    }
    String mimeType = checkedText(args, "mimeType", 100);
    if (!mimeType.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")) {
      throw new IllegalArgumentException("Invalid export file type.");
    }
    String text = checkedText(args, "text", 8_000_000);
    export = new PendingExport(id, text);
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(mimeType)
        .putExtra(Intent.EXTRA_TITLE, filename);
    try {
      startActivityForResult(intent, SAVE_TEXT);
    } catch (ActivityNotFoundException missing) {
      export = null;
      fail(id, "EXPORT_UNAVAILABLE", "No file-saving application is available.");
    }
  }

  private void replyExport(String id, boolean saved, boolean cancelled) {
    try {
      respond(id, new JSONObject().put("saved", saved).put("cancelled", cancelled));
    } catch (JSONException problem) {
      fail(id, "EXPORT_FAILED", "The save result could not be read.");
    }
  }

  private void respond(String id, Object result) {
    pendingIds.remove(id);
    try {
      event("seldevan-native-result",
          new JSONObject().put("id", id).put("ok", true).put("result", result));
    } catch (JSONException problem) {
      failDirect(id, "RESULT_FAILED", "The native result could not be read.");
    }
  }

  private void fail(String id, String code, String message) {
    pendingIds.remove(id);
    failDirect(id, code, message);
  }

  private void failDirect(String id, String code, String message) {
    try {
      event("seldevan-native-result",
          new JSONObject().put("id", id).put("ok", false)
              .put("error", new JSONObject().put("code", code)
                  .put("message", message == null ? "The operation failed." : message)));
    } catch (JSONException ignored) {
    }
  }

  private void event(String name, JSONObject detail) {
    String json = detail.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    String script = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name)
        + ",{detail:" + json + "}));";
    main.post(() -> {
      if (trustedPage()) {
        webView.evaluateJavascript(script, null);
      }
    });
  }

  private static String[] chooserTypes(String[] acceptTypes) {
    LinkedHashSet<String> types = new LinkedHashSet<>();
    if (acceptTypes != null) {
      for (String raw : acceptTypes) {
        if (raw == null) continue;
        for (String token : raw.split(",")) {
          String mime = token.trim().toLowerCase(Locale.ROOT);
          if (mime.equals(".pdf")) mime = "application/pdf";
          else if (mime.equals(".csv")) mime = "text/csv";
          else if (mime.equals(".zip")) mime = "application/zip";
          else if (mime.equals(".json") || mime.equals(".geojson")) mime = "application/json";
          else if (mime.equals(".jpg") || mime.equals(".jpeg")) mime = "image/jpeg";
          else if (mime.equals(".png")) mime = "image/png";
          if (mime.matches("[a-z0-9.+*-]+/[a-z0-9.+*-]+")) types.add(mime);
        }
      }
    }
    if (types.isEmpty()) types.add("*/*");
    return types.toArray(new String[0]);
  }

  private final class Chrome extends WebChromeClient {
    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
        FileChooserParams params) {
      if (export != null || binaryPicker != null || photoPick != null) {
        callback.onReceiveValue(null);
        Toast.makeText(MainActivity.this,
            "Finish the current file or camera dialogue first.", Toast.LENGTH_LONG).show();
        return true;
      }
      if (filePicker != null) {
        filePicker.onReceiveValue(null);
      }
      filePicker = callback;
      String[] types = chooserTypes(params.getAcceptTypes());
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType(types.length == 1 ? types[0] : "*/*");
      if (types.length > 1) {
        intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
      }
      boolean allowMultiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try {
        startActivityForResult(intent, PICK_PDF);
      } catch (ActivityNotFoundException missing) {
        filePicker.onReceiveValue(null);
        filePicker = null;
        Toast.makeText(MainActivity.this, "No file picker is available.", Toast.LENGTH_LONG).show();
      }
      return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      new AlertDialog.Builder(MainActivity.this)
          .setTitle("Seldevan Field Maps")
          .setMessage(message)
          .setPositiveButton("OK", (dialog, which) -> result.confirm())
          .setOnCancelListener(dialog -> result.cancel())
          .show();
      return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
      new AlertDialog.Builder(MainActivity.this)
          .setTitle("Seldevan Field Maps")
          .setMessage(message)
          .setPositiveButton("Continue", (dialog, which) -> result.confirm())
          .setNegativeButton("Cancel", (dialog, which) -> result.cancel())
          .setOnCancelListener(dialog -> result.cancel())
          .show();
      return true;
    }
  }

  private final class LocalClient extends WebViewClient {
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      if (!"GET".equals(request.getMethod())) {
        return errorResponse(405, "Only local reads are supported.");
      }
      return assetResponse(request.getUrl());
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return assetResponse(Uri.parse(url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      if (request.isForMainFrame() && homeUri(uri)) {
        return false;
      }
      if (request.isForMainFrame() && request.hasGesture() && "https".equalsIgnoreCase(uri.getScheme())
          && !localUri(uri)) {
        openExternal(uri);
      }
      return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
      if (!homeUri(Uri.parse(url))) {
        view.stopLoading();
      }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      if (request.isForMainFrame() && !destroyed) {
        new AlertDialog.Builder(MainActivity.this)
            .setTitle("Viewer could not open")
            .setMessage("The installed viewer could not start. Try reopening the app. "
                + "If this continues, keep your saved maps and report the error.")
            .setPositiveButton("Retry", (dialog, which) -> webView.loadUrl(HOME))
            .setNegativeButton("Close", (dialog, which) -> moveTaskToBack(true))
            .show();
      }
    }
  }

  private final class NativeBridge {
    @JavascriptInterface
    public double elapsedRealtimeMs() {
      return SystemClock.elapsedRealtimeNanos() / 1_000_000.0;
    }

    @JavascriptInterface
    public void postMessage(String message) {
      if (destroyed || message == null || message.length() > MAX_MESSAGE_CHARS) {
        return;
      }
      String id = null;
      try {
        JSONObject request = new JSONObject(message);
        Object value = request.opt("id");
        if (!(value instanceof String) || ((String) value).isEmpty()
            || ((String) value).length() > 120) {
          return;
        }
        id = (String) value;
        synchronized (pendingIds) {
          if (pendingIds.contains(id)) {
            return;
          }
          if (pendingIds.size() >= 32) {
            failDirect(id, "BUSY", "The app is busy. Wait for the current operation.");
            return;
          }
          pendingIds.add(id);
        }
        String method = request.getString("method");
        JSONObject args = request.optJSONObject("args");
        if (args == null) {
          args = new JSONObject();
        }
        String requestId = id;
        JSONObject requestArgs = args;
        main.post(() -> {
          if (!trustedPage()) {
            fail(requestId, "PAGE_UNAVAILABLE", "The local viewer is not ready.");
            return;
          }
          dispatch(requestId, method, requestArgs);
        });
      } catch (Exception invalid) {
        if (id != null) {
          fail(id, "INVALID_REQUEST", "The app request could not be read.");
        }
      }
    }
  }

  private static final class PendingExport {
    final String id;
    final String text;

    PendingExport(String id, String text) {
      this.id = id;
      this.text = text;
    }
  }

  private static final class PendingBinary {
    final String id;

    PendingBinary(String id) { this.id = id; }
  }

  private static final class BinaryTransfer {
    final Uri uri;
    final OutputStream output;
    long bytes;

    BinaryTransfer(Uri uri, OutputStream output) {
      this.uri = uri;
      this.output = output;
    }
  }

  private void createBinaryExport(String id, JSONObject args) {
    if (pickerBusy()) throw new IllegalArgumentException(
        "Finish the current file or camera dialogue first.");
    String filename = checkedText(args, "filename", 180);
    String mimeType = checkedText(args, "mimeType", 100);
    if (filename.isEmpty() || filename.contains("/") || filename.contains("\\")
        || filename.equals(".") || filename.equals("..")
        || filename.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
      throw new IllegalArgumentException("Invalid export filename.");
    }
    if (!mimeType.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")) {
      throw new IllegalArgumentException("Invalid export file type.");
    }
    binaryPicker = new PendingBinary(id);
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(mimeType)
        .putExtra(Intent.EXTRA_TITLE, filename);
    try {
      startActivityForResult(intent, SAVE_BINARY);
    } catch (ActivityNotFoundException missing) {
      binaryPicker = null;
      throw new IllegalArgumentException("No file-saving app is available.");
    }
  }

  private void binaryOperation(String id, String method, JSONObject args) {
    BinaryTransfer transfer = null;
    String token = null;
    try {
      token = checkedText(args, "token", 36);
      transfer = binaryTransfers.get(token);
      if (transfer == null) throw new IllegalArgumentException(
          "This file export is no longer active.");
      if (method.equals("exportBinaryChunk")) {
        byte[] chunk = PhotoStore.decodeChunk(checkedText(args, "base64", 349_528));
        if (transfer.bytes + chunk.length > 256L * 1024L * 1024L) {
          throw new IllegalArgumentException(
              "A backup export is limited to 256 MB. Export fewer PDFs or omit them.");
        }
        transfer.output.write(chunk);
        transfer.bytes += chunk.length;
        respond(id, new JSONObject().put("bytes", transfer.bytes));
      } else if (method.equals("exportBinaryFinish")) {
        transfer.output.flush();
        transfer.output.close();
        binaryTransfers.remove(token);
        respond(id, new JSONObject().put("saved", true).put("bytes", transfer.bytes));
      } else {
        binaryTransfers.remove(token);
        cleanupBinary(transfer, true);
        respond(id, new JSONObject().put("cancelled", true));
      }
    } catch (Exception failure) {
      if (transfer != null) {
        binaryTransfers.remove(token);
        cleanupBinary(transfer, true);
      }
      fail(id, "EXPORT_FAILED",
          failure.getMessage() == null ? "The file could not be written." : failure.getMessage());
    }
  }

  private void cleanupBinary(BinaryTransfer transfer, boolean delete) {
    try { transfer.output.close(); } catch (IOException ignored) {}
    if (delete) {
      try { DocumentsContract.deleteDocument(
          getContentResolver(), transfer.uri); } catch (Exception ignored) {}
    }
  }

  private static final class PendingPhotoPick {
    final String id; final Uri uri; final File file;
    PendingPhotoPick(String id, Uri uri, File file) {
      this.id = id; this.uri = uri; this.file = file;
    }
  }

  private boolean pickerBusy() {
    return filePicker != null || export != null || binaryPicker != null || photoPick != null;
  }

  private void choosePhoto(String id, boolean camera) throws IOException {
    if (pickerBusy()) throw new IllegalArgumentException(
        "Finish the current file or camera dialogue first.");
    if (!foreground) throw new IllegalArgumentException("Open the app to add a photo.");
    if (camera) {
      File directory = new File(getCacheDir(), "camera");
      if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException(
          "Camera storage is unavailable.");
      File file = new File(directory, UUID.randomUUID().toString() + ".jpg");
      if (!file.createNewFile()) throw new IOException("Camera output could not be prepared.");
      Uri uri = Uri.parse("content://nz.seldevan.fieldmaps.photos/camera/" + file.getName());
      photoPick = new PendingPhotoPick(id, uri, file);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
          .putExtra(MediaStore.EXTRA_OUTPUT, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      intent.setClipData(ClipData.newRawUri("Seldevan point photo", uri));
      try {
        startActivityForResult(intent, CAPTURE_PHOTO);
      } catch (ActivityNotFoundException missing) {
        cleanupCamera(photoPick);
        photoPick = null;
        throw new IllegalArgumentException(
            "No camera app is available. Use Choose photo instead.");
      }
    } else {
      photoPick = new PendingPhotoPick(id, null, null);
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try { startActivityForResult(intent, PICK_PHOTO); }
      catch (ActivityNotFoundException missing) {
        photoPick = null;
        throw new IllegalArgumentException("No photo picker is available on this phone.");
      }
    }
  }

  private void cleanupCamera(PendingPhotoPick pending) {
    if (pending == null) return;
    if (pending.uri != null) {
      try { revokeUriPermission(pending.uri,
          Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
      catch (RuntimeException ignored) {}
    }
    if (pending.file != null) pending.file.delete();
  }

  private void photoOperation(String id, String method, JSONObject args) {
    try {
      if (method.equals("photoList")) {
        respond(id, photos.list());
      } else if (method.equals("photoDelete")) {
        respond(id, photos.delete(checkedText(args, "id", 36), points.list()));
      } else if (method.equals("photoReadChunk")) {
        respond(id, photos.readChunk(checkedText(args, "id", 36),
            checkedLong(args, "offset", 0, PhotoStore.MAX_PHOTO),
            (int) checkedLong(args, "length", 1, PhotoStore.CHUNK)));
      } else if (method.equals("photoWriteStart")) {
        respond(id, photos.writeStart(checkedText(args, "id", 36), args.optJSONObject("metadata")));
      } else if (method.equals("photoWriteChunk")) {
        respond(id, photos.writeChunk(checkedText(args, "token", 36),
            checkedText(args, "base64", 349_528)));
      } else if (method.equals("photoWriteFinish")) {
        respond(id, photos.writeFinish(checkedText(args, "token", 36)));
      } else {
        respond(id, photos.writeCancel(checkedText(args, "token", 36)));
      }
    } catch (Exception error) {
      fail(id, "PHOTO_FAILED",
          error.getMessage() == null ? "The photo operation failed." : error.getMessage());
    }
  }

  private static long checkedLong(JSONObject args, String name, long minimum, long maximum)
      throws JSONException {
    Object value = args.get(name);
    if (!(value instanceof Number)) throw new IllegalArgumentException("Invalid " + name + ".");
    double raw = ((Number) value).doubleValue();
    if (!Double.isFinite(raw) || raw < minimum || raw > maximum || raw != Math.rint(raw)) {
      throw new IllegalArgumentException("Invalid " + name + ".");
    }
    return (long) raw;
  }

  private static final class PendingTrack {
    final String id;
    final String method;
    final JSONObject args;
    boolean locationAsked;
    boolean notificationAsked;
    boolean dialogOpen;

    PendingTrack(String id, String method, JSONObject args) {
      this.id = id;
      this.method = method;
      this.args = args;
    }
  }

  private void continueTrackRequest() {
    PendingTrack pending = pendingTrack;
    if (pending == null || destroyed || !foreground || pending.dialogOpen) {
      return;
    }
    if (!finePermission()) {
      if (pending.locationAsked) {
        pendingTrack = null;
        fail(pending.id, "permission_denied",
            "Enable precise location in Android settings to record an offline GPS track.");
        return;
      }
      pending.locationAsked = true;
      pending.dialogOpen = true;
      requestPermissions(new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
      }, TRACK_LOCATION_PERMISSION);
      return;
    }
    // The notification prompt is shown at most once per installation.
    if (Build.VERSION.SDK_INT >= 33
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        && !pending.notificationAsked
        && !getPreferences(MODE_PRIVATE).getBoolean("track-notifications-requested", false)) {
      pending.notificationAsked = true;
      pending.dialogOpen = true;
      getPreferences(MODE_PRIVATE).edit().putBoolean("track-notifications-requested", true).apply();
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
          TRACK_NOTIFICATION_PERMISSION);
      return;
    }
    pendingTrack = null;
    trackCommand(pending.id, pending.method, pending.args);
  }

  private void trackCommand(String id, String method, JSONObject args) {
    try {
      boolean starting = method.equals("tracksStart") || method.equals("tracksResume");
      if (starting && (!foreground || !finePermission())) {
        throw new IllegalArgumentException(
            "Open the app and enable precise location before recording.");
      }
      String command = method.equals("tracksStart") ? "start"
          : method.equals("tracksResume") ? "resume" : method.equals("tracksPause")
              ? "pause" : "stop";
      Intent intent = new Intent(this, TrackRecordingService.class)
          .setAction(TrackRecordingService.ACTION)
          .putExtra("command", command);
      if (command.equals("start")) {
        intent.putExtra("name", TrackStore.name(args.optString("name", "")));
      } else {
        intent.putExtra("id", TrackStore.id(checkedText(args, "id", 36)));
      }
      intent.putExtra("receiver", new ResultReceiver(main) {
        @Override protected void onReceiveResult(int code, Bundle bundle) {
          if (code != 0) {
            fail(id, "TRACK_FAILED", bundle == null ? "The recorder did not respond."
                : bundle.getString("error"));
          } else {
            try {
              JSONObject result = new JSONObject(bundle.getString("result"));
              result.put("notificationPermission", Build.VERSION.SDK_INT < 33
                  || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                      == PackageManager.PERMISSION_GRANTED);
              respond(id, result);
            } catch (Exception error) {
              fail(id, "TRACK_FAILED",
                  "The track result could not be read. Reopen Saved tracks.");
            }
          }
        }
      });
      if (starting) startForegroundService(intent); else startService(intent);
    } catch (Exception error) {
      fail(id, "TRACK_FAILED",
          error.getMessage() == null ? "Recording could not start. "
              + "Open the app and try again." : error.getMessage());
    }
  }

  private void trackStorageOperation(String id, String method, JSONObject args) {
    try {
      TrackRecordingService.recoverIfIdle(tracks);
      Object response;
      if (method.equals("tracksList")) response = tracks.list();
      else if (method.equals("tracksGet")) response = tracks.get(checkedText(args, "id", 36));
      else if (method.equals("tracksStatus")) {
        Object active = tracks.active();
        response = new JSONObject().put("active",
            active == null ? JSONObject.NULL : active).put("notificationPermission",
            Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED);
      }
      else if (method.equals("tracksDelete")) response = tracks.delete(checkedText(args, "id", 36));
      else response = tracks.importTracks(args.optJSONArray("tracks"));
      if (response.toString().length() > 8_000_000) {
        throw new IllegalArgumentException(
            "This track response is too large to open. Export shorter tracks separately.");
      }
      respond(id, response);
    } catch (Exception error) {
      fail(id, "TRACK_STORAGE_FAILED",
          error.getMessage() == null ? "The track database could not be read or saved."
              : error.getMessage());
    }
  }

  private boolean finePermission() {
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  private boolean anyLocationPermission() {
    return finePermission() || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  private void startLocation(String id) throws JSONException {
    locationRequested = true;
    if (!anyLocationPermission()) {
      locationPermissionReplies.add(id);
      if (!permissionPromptOpen) {
        permissionPromptOpen = true;
        requestPermissions(new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        }, LOCATION_PERMISSION);
      }
      return;
    }
    beginLocation();
    respond(id, new JSONObject().put("active", locationRequested).put("watching", watching)
        .put("approximatePermission", !finePermission()));
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code == TRACK_LOCATION_PERMISSION || code == TRACK_NOTIFICATION_PERMISSION) {
      PendingTrack pending = pendingTrack;
      if (pending != null) {
        pending.dialogOpen = false;
        if (foreground) continueTrackRequest();
      }
      return;
    }
    if (code != LOCATION_PERMISSION) {
      return;
    }
    permissionPromptOpen = false;
    List<String> waiting = new ArrayList<>(locationPermissionReplies);
    locationPermissionReplies.clear();
    if (!locationRequested || !anyLocationPermission()) {
      locationRequested = false;
      pauseLocation();
      updateCompass();
      for (String pending : waiting) {
        fail(pending, "permission_denied",
            "Location permission was not granted. Allow location in the app's Android settings.");
      }
      locationError(PERMISSION_DENIED,
          "Location permission was not granted. Allow location in the app's Android settings.");
      return;
    }
    beginLocation();
    for (String pending : waiting) {
      try {
        respond(pending, new JSONObject().put("active", true).put("watching", watching)
            .put("approximatePermission", !finePermission()));
      } catch (JSONException problem) {
        fail(pending, "LOCATION_FAILED", "Location could not start.");
      }
    }
  }

  private void beginLocation() {
    if (!foreground || !locationRequested || !anyLocationPermission() || locations == null) {
      return;
    }
    pauseLocation();
    lastGps = null;
    lastFixNanos = 0;
    boolean sourceReady = false;
    List<String> available = locations.getAllProviders();
    for (String provider : new String[] {LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER}) {
      if (!available.contains(provider)) continue;
      if (provider.equals(LocationManager.GPS_PROVIDER) && !finePermission()) continue;
      try {
        locations.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
        watching = true;
        if (locations.isProviderEnabled(provider)) sourceReady = true;
      } catch (SecurityException | IllegalArgumentException ignored) {}
    }
    updateKeepScreen();
    updateCompass();
    if (!watching) {
      locationError(POSITION_UNAVAILABLE,
          finePermission() ? "The phone has no available location provider."
              : "Precise location is off. Enable precise location in the app's Android settings for GPS.");
    } else if (!sourceReady) {
      locationError(POSITION_UNAVAILABLE,
          "Turn on Location in the phone's settings to get a fresh fix.");
    }
  }

  private void pauseLocation() {
    if (locations != null) {
      try {
        locations.removeUpdates(this);
      } catch (SecurityException ignored) {
      }
    }
    watching = false;
    updateKeepScreen();
  }

  private void updateKeepScreen() {
    if (foreground && watching) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  private void updateCompass() {
    if (compass == null) return;
    if (!foreground || !locationRequested || !watching || !compassRequested || destroyed) {
      compass.stop(foreground ? "COMPASS_STOPPED" : "COMPASS_PAUSED",
          foreground ? "Compass is off while location is stopped."
              : "Compass is paused while the app is in the background.");
    } else {
      compass.start();
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    if (!foreground || !locationRequested || !watching || !location.hasAccuracy()
        || location.getElapsedRealtimeNanos() <= 0
        || location.getElapsedRealtimeNanos() < lastFixNanos) {
      return;
    }
    long nowNanos = SystemClock.elapsedRealtimeNanos();
    if (location.getElapsedRealtimeNanos() > nowNanos) {
      locationError(POSITION_UNAVAILABLE,
          "The phone returned a location fix with an invalid age.");
      return;
    }
    double nativeAgeMs = (nowNanos - location.getElapsedRealtimeNanos()) / 1_000_000.0;
    // Skip less accurate non-GPS fixes while a GPS fix from the last ten seconds exists.
    if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
      lastGps = new Location(location);
    } else if (lastGps != null
        && nowNanos - lastGps.getElapsedRealtimeNanos() <= 10_000_000_000L
        && lastGps.getAccuracy() < location.getAccuracy()) {
      return;
    }
    lastFixNanos = location.getElapsedRealtimeNanos();
    compass.updateLocation(location);
    try {
      JSONObject coords = new JSONObject()
          .put("longitude", location.getLongitude())
          .put("latitude", location.getLatitude())
          .put("accuracy", location.getAccuracy())
          .put("altitude", location.hasAltitude()
              ? location.getAltitude() : JSONObject.NULL)
          .put("altitudeAccuracy", location.hasVerticalAccuracy()
              ? Double.valueOf(location.getVerticalAccuracyMeters()) : JSONObject.NULL)
          .put("heading", location.hasBearing()
              ? Double.valueOf(location.getBearing()) : JSONObject.NULL)
          .put("speed", location.hasSpeed()
              ? Double.valueOf(location.getSpeed()) : JSONObject.NULL);
      event("seldevan-native-location", new JSONObject()
          .put("coords", coords)
          .put("timestamp", location.getTime())
          .put("nativeAgeMs", nativeAgeMs)
          .put("nativeFixElapsedMs", location.getElapsedRealtimeNanos() / 1_000_000.0)
          .put("accuracyConfidence", 0.68)
          .put("source", "android")
          .put("provider", location.getProvider() == null
              ? JSONObject.NULL : location.getProvider())
          .put("approximatePermission", !finePermission())
          .put("mock", Build.VERSION.SDK_INT >= 31
              ? location.isMock() : location.isFromMockProvider()));
    } catch (JSONException problem) {
      locationError(POSITION_UNAVAILABLE,
          "The phone returned an invalid location fix.");
    }
  }

  @Override
  public void onProviderDisabled(String provider) {
    if (foreground && locationRequested) {
      locationError(POSITION_UNAVAILABLE,
          "A location provider was turned off. Waiting for another fresh fix.");
    }
  }

  private void locationError(int code, String message) {
    try {
      event("seldevan-native-location-error",
          new JSONObject().put("code", code).put("message", message));
    } catch (JSONException ignored) {
    }
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }
}
