/*
 * Keeps a device-local store of point photos, each a JPEG plus a small JSON record sharing one id,
 * in a private "point-photos" directory. Photos arrive either by importing a picked image, which
 * is downsampled, turned upright from its EXIF orientation and re-encoded, or by a chunked restore
 * that checks a backed-up JPEG against its metadata. A restore must go writeStart, then any number
 * of writeChunk calls, then writeFinish or writeCancel, with open restores tracked by token in one
 * shared map. Reads go through info, list and readChunk, which trust a photo only when its record
 * and image agree. All methods touching the directory or the map are synchronized on the store.
 */
package nz.seldevan.fieldmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PhotoStore {
    /**
     * Largest number of raw bytes in one readChunk reply or one writeChunk payload (262144).
     */
    static final int CHUNK = 256 * 1024;
    /**
     * Upper bound on a stored JPEG, checked after re-encoding on import and against the declared
     * size on restore.
     */
    static final long MAX_PHOTO = 12L * 1024L * 1024L;
    /**
     * Cap on the source file before decoding, enforced while copying from a content URI and again
     * in importFile.
     */
    private static final long MAX_INPUT = 50L * 1024L * 1024L;
    private static final int MAX_PHOTOS = 10_000;
    private final Context context;
    private final File directory;
    /**
     * Open restores keyed by the random token handed out by writeStart; each entry owns an open
     * stream and a temp file until finished, cancelled or closed.
     */
    private final Map<String, PendingPhoto> pending = new HashMap<>();

    PhotoStore(Context context) {
        // Keeps the application context rather than the one passed in, since the store outlives
        // any single caller.
        this.context = context.getApplicationContext();
        this.directory = new File(context.getFilesDir(), "point-photos");
    }

    private void prepare() throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Photo storage unavailable.");
    }
    /**
     * Both file names come from the id as returned by TrackStore.id, so image and record for one
     * id always sit side by side.
     */
    File image(String id) { return new File(directory, TrackStore.id(id) + ".jpg"); }
    private File metadata(String id) { return new File(directory, TrackStore.id(id) + ".json"); }

    /**
     * A photo counts as present only when both files exist, the record is at most 8192 bytes, its
     * "id" equals the requested id and the image length equals the recorded "bytes"; any mismatch
     * throws instead of returning partial data. The "url" field is added to the returned copy only
     * and never written to disk.
     */
    synchronized JSONObject info(String id) throws IOException, JSONException {
        File meta = metadata(id), image = image(id);
        if (!meta.isFile() || !image.isFile() || meta.length() > 8192) throw new IOException("That photo is no longer stored on this device.");
        JSONObject value = new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
        if (!id.equals(value.optString("id")) || image.length() != value.optLong("bytes", -1)) throw new IOException("The saved photo is incomplete.");
        value.put("url", "https://appassets.androidplatform.net/field-pdf/__photos/" + id + ".jpg");
        return value;
    }

    synchronized JSONArray list() throws IOException, JSONException {
        prepare();
        JSONArray out = new JSONArray();
        // Only ".json" records are enumerated, so temp files (all ending ".tmp") and images
        // without a record never appear.
        File[] files = directory.listFiles((f, n) -> n.endsWith(".json"));
        if (files != null) for (File f : files) {
            if (out.length() >= MAX_PHOTOS) throw new IOException("Photo storage exceeds its supported limit.");
            // Strips the five-character ".json" suffix, e.g. "abc.json" becomes "abc", and
            // validates through info, so one broken record makes the whole listing throw.
            out.put(info(f.getName().substring(0, f.getName().length() - 5)));
        }
        return out;
    }

    /**
     * Checks that every id in the array is fully stored, throwing on the first missing or damaged
     * one; a null array passes.
     */
    synchronized void require(JSONArray ids) throws IOException, JSONException {
        if (ids == null) return;
        for (int i = 0; i < ids.length(); i++) info(ids.getString(i));
    }

    synchronized JSONObject delete(String id, JSONArray snapshot) throws IOException, JSONException {
        // The result is discarded here; the id is passed through TrackStore.id again inside
        // metadata and image.
        TrackStore.id(id);
        // Refuses deletion while any point object in the snapshot still lists the id in its
        // "photoIds".
        if (snapshot != null) for (int i = 0; i < snapshot.length(); i++) {
            JSONArray ids = snapshot.getJSONObject(i).optJSONArray("photoIds");
            if (ids != null) for (int j = 0; j < ids.length(); j++)
                if (id.equals(ids.getString(j))) throw new IllegalArgumentException("Save the point with this photo removed before deleting the photo.");
        }
        File meta = metadata(id), image = image(id);
        // Recorded before removal, so deleting an id that is already gone returns false rather
        // than failing.
        boolean deleted = meta.exists() || image.exists();
        // The record goes first; if the image delete then fails, the leftover JPEG has no record
        // and list ignores it.
        if (meta.exists() && !meta.delete()) throw new IOException("The photo record could not be removed.");
        if (image.exists() && !image.delete()) throw new IOException("The photo could not be removed.");
        return new JSONObject().put("deleted", deleted);
    }

    synchronized JSONObject readChunk(String id, long offset, int length) throws IOException, JSONException {
        JSONObject meta = info(id); long total = meta.getLong("bytes");
        // Offset may equal total, giving an empty chunk with eof true. Example: total 300000,
        // offset 262144, length 262144 gives count 37856, nextOffset 300000, eof true.
        if (offset < 0 || offset > total || length < 1 || length > CHUNK) throw new IllegalArgumentException("Invalid photo read range.");
        int count = (int) Math.min(length, total - offset);
        byte[] bytes = new byte[count];
        try (RandomAccessFile raf = new RandomAccessFile(image(id), "r")) { raf.seek(offset); raf.readFully(bytes); }
        return new JSONObject().put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP)).put("offset", offset)
            .put("nextOffset", offset + count).put("eof", offset + count >= total);
    }

    /**
     * Not synchronized: the possibly slow copy from the content provider happens outside the lock,
     * and only importFile takes it.
     */
    JSONObject importUri(Uri uri) throws IOException, JSONException {
        File temporary = File.createTempFile("photo-input-", ".tmp", context.getCacheDir());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(temporary)) {
            if (in == null) throw new IOException("The selected photo could not be opened.");
            copy(in, out, MAX_INPUT);
        } catch (Exception e) { temporary.delete(); throw e; }
        try { return importFile(temporary); } finally { temporary.delete(); }
    }

    synchronized JSONObject importFile(File input) throws IOException, JSONException {
        prepare();
        if (input.length() <= 0 || input.length() > MAX_INPUT) throw new IOException("Choose a photo no larger than 50 MB.");
        // Lists, and so validates, every stored record before adding one.
        if (list().length() >= MAX_PHOTOS) throw new IOException("Export and remove some photos before adding more.");
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        // Reads only the header dimensions; no pixels are allocated here.
        BitmapFactory.decodeFile(input.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 50_000 || bounds.outHeight > 50_000)
            throw new IOException("This image format or size is not supported.");
        // Downsample by powers of two until the longest side is at most 2048 pixels.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(input.getPath(), options);
        if (bitmap == null) throw new IOException("The selected image could not be decoded.");
        Bitmap orientedBitmap = bitmap;
        try {
            int orientation;
            // An unreadable EXIF block is treated as normal orientation instead of failing the
            // import.
            try { orientation = new ExifInterface(input.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); }
            catch (IOException e) { orientation = ExifInterface.ORIENTATION_NORMAL; }
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1f, 1f); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1f, -1f); break;
                // Transpose and transverse are a quarter turn followed by a horizontal mirror;
                // rotations of 90 or 270 also swap the stored width and height.
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1f, 1f); break;
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1f, 1f); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
                case ExifInterface.ORIENTATION_NORMAL: default: break;
            }
            if (!matrix.isIdentity()) {
                // Only builds a second bitmap when a transform is needed, so the finally block can
                // tell whether two bitmaps must be recycled.
                orientedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            String id = UUID.randomUUID().toString();
            // Created inside the photo directory so the later rename stays on one filesystem.
            File temp = File.createTempFile("photo-", ".tmp", directory);
            try {
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    if (!orientedBitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)) throw new IOException("The photo could not be saved.");
                    // Synced before commit so the renamed file is already on disk.
                    out.flush(); out.getFD().sync();
                }
                // Checked after compression, since the encoded size is only known then.
                if (temp.length() > MAX_PHOTO) throw new IOException("The photo remains too large to save.");
                JSONObject meta = new JSONObject().put("id", id).put("filename", id + ".jpg")
                    .put("mimeType", "image/jpeg").put("bytes", temp.length()).put("width", orientedBitmap.getWidth())
                    .put("height", orientedBitmap.getHeight()).put("createdAtMs", System.currentTimeMillis());
                commit(id, meta, temp);
                // After commit the temp path no longer exists, so the delete in finally does
                // nothing on success.
                return info(id);
            } finally { temp.delete(); }
        } finally {
            if (orientedBitmap != bitmap) orientedBitmap.recycle();
            bitmap.recycle();
        }
    }

    synchronized JSONObject writeStart(String id, JSONObject raw) throws IOException, JSONException {
        TrackStore.id(id); prepare(); if (raw == null) throw new IllegalArgumentException("Photo metadata is missing.");
        // At most eight restores may be open at once, each holding a file handle.
        if (pending.size() >= 8) throw new IllegalArgumentException("Finish the current photo imports first.");
        // Width and height above 4096 are rejected, and every number must be a whole value in
        // range, see strictLong.
        long bytes=strictLong(raw,"bytes",1,MAX_PHOTO), width=strictLong(raw,"width",1,4096), height=strictLong(raw,"height",1,4096);
        long created=strictLong(raw,"createdAtMs",1,8_640_000_000_000_000L);
        if (!id.equals(raw.getString("id")) || !"image/jpeg".equals(raw.getString("mimeType")))
            throw new IllegalArgumentException("Invalid photo backup metadata.");
        Object rawName=raw.get("filename");
        if(!(rawName instanceof String)) throw new IllegalArgumentException("Invalid photo filename.");
        String filename=(String)rawName;
        // Reject path separators, control characters and lone surrogates in the stored filename.
        if(filename.isEmpty() || filename.length()>180 || filename.equals(".") || filename.equals("..") || filename.matches("(?s).*[\\\\/\\x00-\\x1f\\x7f\\p{Cs}].*")) throw new IllegalArgumentException("Invalid photo filename.");
        // Replacing an existing id is allowed even when the store is full, since it adds no
        // record.
        if (!metadata(id).exists() && list().length() >= MAX_PHOTOS) throw new IOException("Photo storage is full.");
        JSONObject meta = new JSONObject().put("id", id).put("filename", filename)
            .put("mimeType", "image/jpeg").put("bytes", bytes).put("width", width)
            .put("height", height).put("createdAtMs", created);
        String token = UUID.randomUUID().toString(); File temp = File.createTempFile("restore-", ".tmp", directory);
        // The stream stays open across calls and is closed only by writeFinish, writeCancel or
        // close.
        pending.put(token, new PendingPhoto(id, meta, temp, new FileOutputStream(temp)));
        return new JSONObject().put("token", token);
    }

    synchronized JSONObject writeChunk(String token, String encoded) throws IOException, JSONException {
        PendingPhoto p = pending.get(token); if (p == null) throw new IllegalArgumentException("This photo import is no longer active.");
        // Overlong data is caught per chunk; a short stream is only caught in writeFinish.
        byte[] bytes = decodeChunk(encoded); if (p.count + bytes.length > p.meta.getLong("bytes")) throw new IllegalArgumentException("Photo backup is longer than its metadata.");
        p.output.write(bytes); p.count += bytes.length; return new JSONObject().put("bytes", p.count);
    }

    synchronized JSONObject writeFinish(String token) throws IOException, JSONException {
        // Removed from the map first, so a failed finish cannot be retried and the client must
        // start over.
        PendingPhoto p = pending.remove(token); if (p == null) throw new IllegalArgumentException("This photo import is no longer active.");
        try {
            // Flushed, synced and closed before any decoding reads the file back.
            p.output.flush(); p.output.getFD().sync(); p.output.close();
            if (p.count != p.meta.getLong("bytes")) throw new IOException("Photo backup ended before all bytes arrived.");
            BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true; BitmapFactory.decodeFile(p.file.getPath(), bounds);
            // The header must say JPEG and match the declared dimensions exactly.
            if (!"image/jpeg".equals(bounds.outMimeType) || bounds.outWidth != p.meta.getInt("width") || bounds.outHeight != p.meta.getInt("height")) throw new IOException("The restored photo does not match its metadata.");
            // The file must start with the JPEG SOI marker and end with the EOI marker.
            try (RandomAccessFile raf = new RandomAccessFile(p.file, "r")) { if (raf.readUnsignedShort() != 0xffd8 || raf.length()<4) throw new IOException("Invalid JPEG attachment."); raf.seek(raf.length()-2); if (raf.readUnsignedShort() != 0xffd9) throw new IOException("The JPEG attachment is incomplete."); }
            // Same power-of-two downsampling as importFile, so the full decode checks the whole
            // data stream without allocating a full-size bitmap.
            BitmapFactory.Options o=new BitmapFactory.Options(); o.inSampleSize=1; while(Math.max(bounds.outWidth,bounds.outHeight)/o.inSampleSize>2048) o.inSampleSize*=2;
            // An out-of-memory decode is reported as a normal failure so the restore can be
            // retried.
            Bitmap bitmap; try { bitmap=BitmapFactory.decodeFile(p.file.getPath(), o); } catch (OutOfMemoryError error) { throw new IOException("There is not enough memory to validate this photo. Close the map and retry."); }
            if(bitmap==null) throw new IOException("The restored JPEG image data could not be decoded.");
            bitmap.recycle();
            File destinationImage=image(p.id);
            if(!metadata(p.id).exists() && !destinationImage.exists()) {
                // New id: the verified temp file becomes the stored image and the finally delete
                // finds nothing.
                commit(p.id,p.meta,p.file); return info(p.id);
            }
            // An existing photo with the same id is only accepted if content and metadata are identical.
            JSONObject existing=info(p.id);
            // Lengths are compared first so differing files skip hashing; equal lengths are
            // compared by SHA-256 in constant time.
            if(destinationImage.length()!=p.file.length() || !MessageDigest.isEqual(hash(destinationImage),hash(p.file))) throw new IllegalArgumentException("A different photo already uses this identifier. The existing photo was kept.");
            // Values compare as strings, so 3 and 3.0 would differ; an identical re-restore
            // returns the existing record and changes nothing on disk.
            for(String key:new String[]{"id","filename","mimeType","bytes","width","height","createdAtMs"}) if(!existing.get(key).toString().equals(p.meta.get(key).toString())) throw new IllegalArgumentException("A photo with different metadata already uses this identifier. The existing photo was kept.");
            return existing;
        } finally { try { p.output.close(); } catch (IOException ignored) {} p.file.delete(); }
    }
    /**
     * Cancelling an unknown or finished token still reports cancelled true.
     */
    synchronized JSONObject writeCancel(String token) throws IOException, JSONException { PendingPhoto p=pending.remove(token); if(p!=null){try{p.output.close();}finally{p.file.delete();}} return new JSONObject().put("cancelled",true); }
    /**
     * Close errors are ignored so every temp file is still deleted and the map is emptied.
     */
    synchronized void close(){ for(PendingPhoto p:pending.values()){try{p.output.close();}catch(IOException ignored){} p.file.delete();} pending.clear(); }

    /**
     * count is the number of bytes written so far, checked against meta "bytes".
     */
    private static final class PendingPhoto { final String id; final JSONObject meta; final File file; final FileOutputStream output; long count; PendingPhoto(String id,JSONObject meta,File file,FileOutputStream output){this.id=id;this.meta=meta;this.file=file;this.output=output;} }

    /**
     * The record is written and synced to a temp file, then the image is renamed into place before
     * the record, so list never sees a record without its image. If the record rename fails, the
     * just-moved image is deleted so no half-stored photo remains.
     */
    private void commit(String id, JSONObject meta, File source) throws IOException {
        File metaTemp = File.createTempFile("metadata-", ".tmp", directory);
        try {
            try (FileOutputStream out = new FileOutputStream(metaTemp)) { out.write(meta.toString().getBytes(StandardCharsets.UTF_8)); out.flush(); out.getFD().sync(); }
            if (!source.renameTo(image(id))) throw new IOException("The photo could not be committed.");
            if (!metaTemp.renameTo(metadata(id))) { image(id).delete(); throw new IOException("The photo metadata could not be committed."); }
        } finally { metaTemp.delete(); }
    }

    // The length limit is the Base64 length of a full CHUNK.
    static byte[] decodeChunk(String encoded) { if (encoded == null || encoded.length() > ((CHUNK + 2) / 3) * 4 || !encoded.matches("[A-Za-z0-9+/]*={0,2}")) throw new IllegalArgumentException("Invalid binary transfer chunk."); byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP); if (bytes.length > CHUNK) throw new IllegalArgumentException("The binary chunk is too large."); return bytes; }
    /**
     * Any Number is read as a double, so 3.0 passes while 3.5, NaN and values outside the range
     * throw; the largest createdAtMs, 8.64e18, still fits in a long.
     */
    private static long strictLong(JSONObject object,String key,long minimum,long maximum) throws JSONException { Object raw=object.get(key); if(!(raw instanceof Number)) throw new IllegalArgumentException("Invalid photo "+key+"."); double value=((Number)raw).doubleValue(); if(!Double.isFinite(value)||value<minimum||value>maximum||value!=Math.rint(value)) throw new IllegalArgumentException("Invalid photo "+key+"."); return (long)value; }
    /**
     * The running total is checked before each write, so at most MAX_INPUT bytes ever reach the
     * output file.
     */
    private static void copy(InputStream input, FileOutputStream output, long maximum) throws IOException { byte[] buffer = new byte[65536]; long total=0; int read; while((read=input.read(buffer))!=-1) { total+=read; if(total>maximum) throw new IOException("Choose a photo no larger than 50 MB."); output.write(buffer,0,read); }}
    /**
     * Streams the file in 64 KiB blocks; a missing SHA-256 provider surfaces as an IOException.
     */
    private static byte[] hash(File file) throws IOException { try { MessageDigest digest=MessageDigest.getInstance("SHA-256"); try(InputStream in=new FileInputStream(file)) { byte[] buffer=new byte[65536]; int n; while((n=in.read(buffer))!=-1) digest.update(buffer,0,n); } return digest.digest(); } catch(NoSuchAlgorithmException e){ throw new IOException(e); } }
}
