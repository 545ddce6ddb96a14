/*
 * Turns Android orientation sensors into compass headings and reports them, with status changes,
 * as JSON through the Events callback. start picks a rotation-vector sensor first, or else an
 * accelerometer and magnetometer pair, and registers this object as their listener on the main
 * looper. stop unregisters the listener and clears the readings. Each sensor callback builds a
 * rotation matrix, remaps it for the current screen rotation and emits a magnetic heading at most
 * every 100 ms. It adds a true heading when updateLocation has stored a declination from a recent
 * fix. status drops repeats, so listeners see only changes of state.
 */
package nz.seldevan.fieldmaps;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.util.function.IntSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeCompass implements SensorEventListener {
  /**
   * Sensor events older than 2 s, or stamped later than the current elapsedRealtimeNanos, are
   * rejected as stale.
   */
  private static final long MAX_SENSOR_AGE_NANOS = 2_000_000_000L;
  /**
   * A location fix supports declination for 20 s; updateLocation and freshDeclination both check
   * it against the elapsed-realtime clock.
   */
  private static final long MAX_LOCATION_AGE_NANOS = 20_000_000_000L;
  /**
   * In accelerometer-magnetometer mode, the older of the two latest readings must be no more than
   * 500 ms old, so tilt and field describe nearly the same moment.
   */
  private static final long MAX_PAIR_AGE_NANOS = 500_000_000L;
  /**
   * Headings are emitted at most once per 100 ms; lastSentTime resets to 0, so the first heading
   * after a start is not held back.
   */
  private static final long OUTPUT_INTERVAL_NANOS = 100_000_000L;

  private final SensorManager manager;
  /**
   * Listeners are registered with this handler, so sensor callbacks arrive on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final IntSupplier screenRotation;
  private final Events events;

  // Keep allocations out of Android's sensor callbacks.
  private final float[] matrix = new float[9];
  private final float[] screenMatrix = new float[9];
  private final float[] orientation = new float[3];
  private final float[] acceleration = new float[3];
  private final float[] magneticField = new float[3];

  private boolean active;
  private boolean haveAcceleration;
  private boolean haveMagneticField;
  private long accelerationTime;
  private long magneticTime;
  private long lastSentTime;
  private int magneticAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
  /**
   * Sensor type whose events drive headings; TYPE_MAGNETIC_FIELD stands for the
   * accelerometer-magnetometer pair, and 0 means none after a reset.
   */
  private int selectedType;
  private String source;
  /**
   * Key of the last emitted status, combining active, reliable and code; null forces the next
   * status through.
   */
  private String lastStatus;
  private Location location;
  /**
   * Declination in degrees for the stored location, or null when no valid fix has been accepted.
   */
  private Double declination;

  /**
   * Receives either "seldevan-native-heading" events with a heading detail or
   * "seldevan-native-heading-status" events with a status detail.
   */
  interface Events {
    void emit(String type, JSONObject detail);
  }

  NativeCompass(Context context, IntSupplier screenRotation, Events events) {
    this.manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    this.screenRotation = screenRotation;
    this.events = events;
  }

  /**
   * True when any supported sensor set exists; status events and info report it as well.
   */
  boolean available() {
    return manager != null && (
      sensor(Sensor.TYPE_ROTATION_VECTOR) != null
      || sensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) != null
      || (sensor(Sensor.TYPE_ACCELEROMETER) != null && sensor(Sensor.TYPE_MAGNETIC_FIELD) != null));
  }

  JSONObject info() throws JSONException {
    return new JSONObject()
      .put("active", active)
      .put("available", available())
      .put("source", source == null ? JSONObject.NULL : source);
  }

  /**
   * Does nothing while already active, so a second call keeps the current registration.
   * resetReadings runs first, which also clears lastStatus so the next status is always emitted.
   */
  void start() {
    if (active) return;
    resetReadings();
    if (manager == null) {
      status(false, "COMPASS_UNAVAILABLE", "This phone does not provide compass sensors.");
      return;
    }

    // Prefer the rotation vector sensors; fall back to accelerometer plus magnetometer.
    int[] rotationSensors = { Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR };
    for (int type : rotationSensors) {
      Sensor sensor = sensor(type);
      if (sensor != null && register(sensor)) {
        active = true;
        selectedType = type;
        source = type == Sensor.TYPE_ROTATION_VECTOR
          ? "rotation-vector" : "geomagnetic-rotation-vector";
        status(false, "COMPASS_WAITING", "Waiting for the phone's compass.");
        return;
      }
      // A failed registration may have partly attached this listener, so it is removed before the
      // next candidate is tried.
      unregister();
    }

    Sensor acceleration = sensor(Sensor.TYPE_ACCELEROMETER);
    Sensor field = sensor(Sensor.TYPE_MAGNETIC_FIELD);
    if (acceleration != null && field != null
        && register(acceleration) && register(field)) {
      active = true;
      selectedType = Sensor.TYPE_MAGNETIC_FIELD;
      source = "accelerometer-magnetometer";
      status(false, "COMPASS_WAITING", "Waiting for the phone's compass.");
      return;
    }
    // Clears any half-made registration, such as an accelerometer that registered when the
    // magnetometer then failed.
    unregister();
    status(false, "COMPASS_UNAVAILABLE",
      "A compass sensor is unavailable on this phone. GPS position can still be used.");
  }

  /**
   * Unregisters before clearing state so no further callbacks reach the cleared readings; because
   * lastStatus is reset, the given code is always emitted, with active false.
   */
  void stop(String code, String message) {
    unregister();
    active = false;
    resetReadings();
    status(false, code, message);
  }

  /**
   * Any earlier correction is cleared first, so a null, out-of-range or stale fix leaves no
   * declination rather than an old one. A missing or non-finite altitude counts as 0 m. The model
   * is evaluated at the current wall-clock time. A copy of the location is kept so
   * freshDeclination can recheck its age later.
   */
  void updateLocation(Location updatedLocation) {
    location = null;
    declination = null;
    if (updatedLocation == null || !validCoordinate(updatedLocation.getLatitude(), 90)
        || !validCoordinate(updatedLocation.getLongitude(), 180)) return;
    long now = SystemClock.elapsedRealtimeNanos();
    long locationTime = updatedLocation.getElapsedRealtimeNanos();
    if (locationTime <= 0 || locationTime > now || now - locationTime > MAX_LOCATION_AGE_NANOS) return;

    double altitude = updatedLocation.hasAltitude() && Double.isFinite(updatedLocation.getAltitude())
      ? updatedLocation.getAltitude() : 0;
    try {
      GeomagneticField field = new GeomagneticField(
        (float) updatedLocation.getLatitude(), (float) updatedLocation.getLongitude(),
        (float) altitude, System.currentTimeMillis());
      double value = field.getDeclination();
      if (Double.isFinite(value) && Math.abs(value) <= 180) {
        location = new Location(updatedLocation);
        declination = value;
      }
    } catch (RuntimeException ignored) { /* Invalid provider data only disables correction. */ }
  }

  private static boolean validCoordinate(double value, double limit) {
    return Double.isFinite(value) && Math.abs(value) <= limit;
  }

  /**
   * Returns null when there is no SensorManager or the lookup throws.
   */
  private Sensor sensor(int type) {
    if (manager == null) return null;
    try { return manager.getDefaultSensor(type); } catch (RuntimeException ignored) {
      return null;
    }
  }

  /**
   * Called only after start has confirmed a SensorManager; any exception counts as a failed
   * registration.
   */
  private boolean register(Sensor sensor) {
    try {
      return manager.registerListener(
        this, sensor, SensorManager.SENSOR_DELAY_UI, handler);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  private void unregister() {
    if (manager != null) {
      try { manager.unregisterListener(this); } catch (RuntimeException ignored) {}
    }
  }

  /**
   * Leaves location and declination alone, so a recent fix still corrects headings after a
   * restart.
   */
  private void resetReadings() {
    haveAcceleration = false;
    haveMagneticField = false;
    accelerationTime = 0;
    magneticTime = 0;
    lastSentTime = 0;
    magneticAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
    source = null;
    selectedType = 0;
    lastStatus = null;
  }

  /**
   * In pair mode only the magnetometer's accuracy counts. Low accuracy sends a calibration status
   * here; recovery is reported after the next emitted heading.
   */
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    if (!active || sensor.getType() != selectedType) return;
    magneticAccuracy = accuracy;
    if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
      status(false, "COMPASS_CALIBRATION",
        "Compass accuracy is low. Move away from metal and magnets, then move the phone in a figure-eight.");
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (!active || event == null || event.sensor == null) return;
    long now = SystemClock.elapsedRealtimeNanos();
    if (event.timestamp <= 0 || event.timestamp > now || now - event.timestamp > MAX_SENSOR_AGE_NANOS) {
      status(false, "COMPASS_STALE", "Waiting for a fresh compass reading.");
      return;
    }

    int type = event.sensor.getType();
    long pairTime = event.timestamp;
    Double headingAccuracy = null;
    // Rotation-vector events carry a unit quaternion in values 0 to 3, and the sum of its squares
    // must be within 0.05 of 1. For example, (0, 0, 0.7, 0.7) gives 0.98 and passes, while (0, 0,
    // 0.5, 0.5) gives 0.5 and is rejected.
    if (selectedType == Sensor.TYPE_ROTATION_VECTOR
        || selectedType == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
      if (type != selectedType) return;
      if (event.values.length < 4 || !finite(event.values, 4)) {
        status(false, "COMPASS_UNRELIABLE",
          "The phone returned an invalid compass orientation. Waiting for a valid reading.");
        return;
      }
      double quaternionSquares = 0;
      for (int index = 0; index < 4; index += 1) {
        quaternionSquares += (double) event.values[index] * event.values[index];
      }
      if (!Double.isFinite(quaternionSquares) || Math.abs(quaternionSquares - 1) > 0.05) {
        status(false, "COMPASS_UNRELIABLE",
          "The phone returned an invalid compass orientation. Waiting for a valid reading.");
        return;
      }
      magneticAccuracy = event.accuracy;
      // A fifth value, when present and non-negative, is the estimated heading accuracy in
      // radians; 0.5 becomes about 28.6 degrees.
      if (event.values.length > 4 && Float.isFinite(event.values[4]) && event.values[4] >= 0) {
        headingAccuracy = Math.toDegrees(event.values[4]);
      }
      SensorManager.getRotationMatrixFromVector(matrix, event.values);
    } else {
      if (event.values.length < 3 || !finite(event.values, 3)) {
        status(false, "COMPASS_UNRELIABLE",
          "The phone returned an invalid compass reading. Waiting for a valid reading.");
        return;
      }
      // Each reading is smoothed into its own buffer. A heading needs both buffers filled, so the
      // first event of each kind only records data.
      if (type == Sensor.TYPE_ACCELEROMETER) {
        filter(acceleration, event.values, haveAcceleration);
        haveAcceleration = true;
        accelerationTime = event.timestamp;
      } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
        filter(magneticField, event.values, haveMagneticField);
        haveMagneticField = true;
        magneticTime = event.timestamp;
        magneticAccuracy = event.accuracy;
      } else {
        return;
      }
      if (!haveAcceleration || !haveMagneticField) return;
      // The pair is as old as its older reading: an accelerometer reading 100 ms old and a
      // magnetometer reading 600 ms old give an age of 600 ms, which is stale.
      pairTime = Math.min(accelerationTime, magneticTime);
      if (now - pairTime > MAX_PAIR_AGE_NANOS) {
        status(false, "COMPASS_STALE", "Waiting for matching compass and tilt readings.");
        return;
      }
      if (!SensorManager.getRotationMatrix(matrix, null, acceleration, magneticField)) {
        status(false, "COMPASS_UNRELIABLE",
          "The phone cannot resolve a compass direction. Hold it steady away from metal.");
        return;
      }
    }

    // The throttle comes after the buffers and matrix are updated, so smoothing keeps up even when
    // output is held back.
    if (now - lastSentTime < OUTPUT_INTERVAL_NANOS) return;
    int rotation = screenRotation.getAsInt();
    int x = SensorManager.AXIS_X;
    int y = SensorManager.AXIS_Y;
    int outputRotation = 0;
    // The axes are remapped so the heading follows the top of the screen in each display rotation;
    // the rotation in degrees is reported with the heading.
    switch (rotation) {
      case Surface.ROTATION_90:
        x = SensorManager.AXIS_Y;
        y = SensorManager.AXIS_MINUS_X;
        outputRotation = 90;
        break;
      case Surface.ROTATION_180:
        x = SensorManager.AXIS_MINUS_X;
        y = SensorManager.AXIS_MINUS_Y;
        outputRotation = 180;
        break;
      case Surface.ROTATION_270:
        x = SensorManager.AXIS_MINUS_Y;
        y = SensorManager.AXIS_X;
        outputRotation = 270;
        break;
      default:
        break;
    }
    if (!finite(matrix, 9) || !SensorManager.remapCoordinateSystem(matrix, x, y, screenMatrix)) {
      return;
    }
    // These entries are the east and north parts of the screen's up axis. Their length falls below
    // 0.25 when that axis is within about 14.5 degrees of vertical, where azimuth is ill-defined.
    if (Math.hypot(screenMatrix[1], screenMatrix[4]) < 0.25) {
      status(false, "COMPASS_TILT",
        "Hold the phone flatter to read the direction of the top of its screen.");
      return;
    }
    SensorManager.getOrientation(screenMatrix, orientation);
    if (!Float.isFinite(orientation[0])) return;
    // The azimuth is converted from radians to degrees in 0 to 360; -90 becomes 270.
    double magnetic = normalise(Math.toDegrees(orientation[0]));
    // A heading is reliable only at medium or high sensor accuracy, and only when any reported
    // heading accuracy is 45 degrees or better.
    boolean reliable = magneticAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
      && (headingAccuracy == null || headingAccuracy <= 45);
    Double freshDeclination = freshDeclination(now);
    Double trueHeading = null;
    // True heading adds east-positive declination: magnetic 350 plus declination 20 gives 370,
    // normalised to 10.
    if (freshDeclination != null) trueHeading = normalise(freshDeclination + magnetic);
    // Set before building the JSON, so a failed emit still counts toward the 100 ms throttle.
    lastSentTime = now;

    try {
      JSONObject detail = new JSONObject()
        .put("magneticHeadingDegrees", magnetic)
        .put("trueHeadingDegrees", trueHeading == null ? JSONObject.NULL : trueHeading)
        .put("declinationDegrees",
          freshDeclination == null ? JSONObject.NULL : freshDeclination)
        .put("accuracy", accuracyName(magneticAccuracy))
        .put("reliable", reliable)
        .put("headingAccuracyDegrees",
          headingAccuracy == null ? JSONObject.NULL : headingAccuracy)
        .put("source", source)
        .put("timestamp", System.currentTimeMillis())
        .put("nativeHeadingElapsedMs", pairTime / 1_000_000d)
        .put("screenRotationDegrees", outputRotation);
      events.emit("seldevan-native-heading", detail);
    } catch (JSONException ignored) { return; }

    // After each heading, one status is chosen in order of precedence: calibration, then waiting
    // for location, then OK.
    if (!reliable) {
      status(false, "COMPASS_CALIBRATION",
        "Compass accuracy is low. Move away from metal and magnets, then move the phone in a figure-eight.");
    } else if (freshDeclination == null) {
      status(false, "COMPASS_WAITING_LOCATION",
        "Waiting for a fresh location to correct compass direction to true north.");
    } else {
      status(true, "COMPASS_OK", "Compass direction is available.");
    }
  }

  /**
   * Rechecks the stored fix's age at heading time, so a fix accepted by updateLocation stops
   * correcting headings 20 s after it was taken.
   */
  private Double freshDeclination(long now) {
    if (location == null || declination == null) return null;
    long locationTime = location.getElapsedRealtimeNanos();
    if (locationTime <= 0 || locationTime > now || now - locationTime > MAX_LOCATION_AGE_NANOS) {
      return null;
    }
    return declination;
  }

  private static boolean finite(float[] values, int length) {
    for (int index = 0; index < length; index += 1) {
      if (!Float.isFinite(values[index])) return false;
    }
    return true;
  }

  /**
   * Exponential smoothing that weights new data by 0.25: a target of 10 with a new value of 20
   * becomes 12.5. The first reading is copied as is.
   */
  private static void filter(float[] target, float[] source, boolean initialised) {
    for (int index = 0; index < 3; index += 1) {
      target[index] = initialised
        ? target[index] * 0.75f + source[index] * 0.25f : source[index];
    }
  }

  /**
   * Any value other than high, medium or low, including SENSOR_STATUS_UNRELIABLE, maps to
   * "unreliable".
   */
  private static String accuracyName(int accuracy) {
    if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) return "high";
    if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) return "medium";
    if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) return "low";
    return "unreliable";
  }

  /**
   * The message is not part of the key, so a repeat of the same code with different wording is
   * suppressed until the key changes.
   */
  private void status(boolean reliable, String code, String message) {
    String key = active + ":" + reliable + ":" + code;
    if (key.equals(lastStatus)) return;
    lastStatus = key;
    try {
      events.emit("seldevan-native-heading-status", new JSONObject()
        .put("active", active)
        .put("available", available())
        .put("reliable", reliable)
        .put("code", code)
        .put("message", message));
    } catch (JSONException ignored) {}
  }

  /**
   * Java's % keeps the sign, so 360 is added before a second modulo: -30 gives 330 and 725 gives
   * 5.
   */
  private static double normalise(double degrees) {
    return ((degrees % 360) + 360) % 360;
  }
}
