'use strict';
// The home page: plain controls that call the app's native bridge, window.SeldevanAndroid, and
// show what comes back in the seldevan-native-* events.

const bridge = window.SeldevanAndroid;
const waiting = new Map();
let requests = 0;
let lastFix = null;
let points = [];
let activeTrack = null;

const $ = (id) => document.getElementById(id);

function call(method, args) {
  return new Promise((resolve, reject) => {
    const id = 'r' + (++requests);
    waiting.set(id, { resolve, reject });
    bridge.postMessage(JSON.stringify({ id, method, args: args || {} }));
  });
}

window.addEventListener('seldevan-native-result', (event) => {
  const detail = event.detail;
  const reply = waiting.get(detail.id);
  if (!reply) return;
  waiting.delete(detail.id);
  if (detail.ok) reply.resolve(detail.result);
  else reply.reject(new Error(detail.error.message));
});

function button(id, action) {
  $(id).addEventListener('click', () => action().catch((error) => alert(error.message)));
}

function item(list, text, actions) {
  const row = document.createElement('li');
  row.append(text);
  for (const [label, action] of actions) {
    const control = document.createElement('button');
    control.textContent = label;
    control.addEventListener('click', () => action().catch((error) => alert(error.message)));
    row.append(' ', control);
  }
  list.append(row);
  return row;
}

// Position
window.addEventListener('seldevan-native-location', (event) => {
  lastFix = event.detail;
  showFix();
});
window.addEventListener('seldevan-native-location-error', (event) => {
  $('location-error').textContent = event.detail.message;
});
function showFix() {
  if (!lastFix) return;
  const coords = lastFix.coords;
  const age = (bridge.elapsedRealtimeMs() - lastFix.nativeFixElapsedMs) / 1000;
  $('location').textContent = `${coords.latitude.toFixed(6)}, ${coords.longitude.toFixed(6)} ±`
    + `${Math.round(coords.accuracy)} m, ${age.toFixed(0)} s old`;
}
setInterval(showFix, 1000);
button('location-start', async () => {
  await call('startLocation');
  $('location-error').textContent = '';
});
button('location-stop', () => call('stopLocation'));
button('location-copy', async () => {
  if (!lastFix) throw new Error('There is no fix to copy yet.');
  await call('copyText', { text: `${lastFix.coords.latitude}, ${lastFix.coords.longitude}` });
});

// Compass
window.addEventListener('seldevan-native-heading', (event) => {
  const heading = event.detail;
  const isTrue = heading.trueHeadingDegrees !== null;
  const degrees = isTrue ? heading.trueHeadingDegrees : heading.magneticHeadingDegrees;
  $('heading').textContent = `${Math.round(degrees)}° ${isTrue ? 'true' : 'magnetic'}`;
});
window.addEventListener('seldevan-native-heading-status', (event) => {
  $('compass-status').textContent = event.detail.message;
});
button('compass-start', () => call('startCompass'));
button('compass-stop', () => call('stopCompass'));

// Points
async function loadPoints() {
  points = await call('pointsList');
  const list = $('points');
  list.textContent = '';
  for (const point of points) {
    const name = document.createElement('input');
    name.value = point.name || '';
    const note = document.createElement('input');
    note.value = point.note || '';
    const photoIds = point.photoIds || [];
    const text = () => ({ id: point.id, name: name.value, note: note.value, photoIds });
    const addPhoto = (method) => async () => {
      const photo = await call(method);
      if (photo.cancelled) return;
      await call('pointsUpdateText', { ...text(), photoIds: [...photoIds, photo.id] });
      await loadPoints();
    };
    const row = item(list, `${point.latitude.toFixed(6)}, ${point.longitude.toFixed(6)} `, [
      ['Save text', async () => { await call('pointsUpdateText', text()); await loadPoints(); }],
      ['Take photo', addPhoto('photoCapture')],
      ['Choose photo', addPhoto('photoPick')],
      ['Delete', async () => {
        if (!confirm('Delete this point?')) return;
        await call('pointsDelete', { id: point.id });
        await loadPoints();
      }],
    ]);
    row.insertBefore(note, row.children[0]);
    row.insertBefore(name, note);
    for (const photoId of photoIds) {
      const image = document.createElement('img');
      image.src = `__photos/${photoId}.jpg`;
      image.alt = 'Point photo';
      const remove = document.createElement('button');
      remove.textContent = 'Remove photo';
      remove.addEventListener('click', () => (async () => {
        await call('pointsUpdateText', { ...text(), photoIds: photoIds.filter((id) => id !== photoId) });
        await call('photoDelete', { id: photoId });
        await loadPoints();
      })().catch((error) => alert(error.message)));
      row.append(image, remove);
    }
  }
}
button('point-save', async () => {
  if (!lastFix) throw new Error('Start location and wait for a fix first.');
  await call('pointsSave', {
    point: {
      id: crypto.randomUUID(),
      latitude: lastFix.coords.latitude,
      longitude: lastFix.coords.longitude,
      accuracy: lastFix.coords.accuracy,
      name: $('point-name').value,
      note: $('point-note').value,
      photoIds: [],
      createdAtMs: Date.now(),
    },
  });
  $('point-name').value = '';
  $('point-note').value = '';
  await loadPoints();
});

// GPS tracks
async function loadTracks() {
  const status = await call('tracksStatus');
  activeTrack = status.active;
  $('track-active').textContent = activeTrack
    ? `${activeTrack.name}: ${activeTrack.status}, ${activeTrack.pointCount} points. ${activeTrack.message}`
    : 'No track is recording.';
  const list = $('tracks');
  list.textContent = '';
  for (const track of await call('tracksList')) {
    item(list, `${track.name} (${track.status}, ${track.pointCount} points)`, [
      ['Open', async () => {
        const full = await call('tracksGet', { id: track.id });
        const count = full.segments.reduce((sum, segment) => sum + segment.length, 0);
        $('track-detail').textContent = `${full.name}: ${full.segments.length} segments, ${count} points`;
        $('track-view').hidden = false;
      }],
      ['Delete', async () => {
        if (!confirm(`Delete the track ${track.name}?`)) return;
        await call('tracksDelete', { id: track.id });
        await loadTracks();
      }],
      ['Save GPX', async () => {
        const full = await call('tracksGet', { id: track.id });
        await call('saveText', { filename: 'track.gpx', mimeType: 'application/gpx+xml', text: gpx(full) });
      }],
    ]);
  }
}
function escapeXml(text) {
  return text.replace(/[<>&"]/g, (c) => ({ '<': '&lt;', '>': '&gt;', '&': '&amp;', '"': '&quot;' })[c]);
}
function gpx(track) {
  const segments = track.segments.map((segment) => '<trkseg>' + segment.map((point) =>
    `<trkpt lat="${point.latitude}" lon="${point.longitude}"><time>${new Date(point.timeMs).toISOString()}</time></trkpt>`
  ).join('') + '</trkseg>').join('\n');
  return '<?xml version="1.0" encoding="UTF-8"?>\n<gpx version="1.1" creator="Seldevan Field Maps" '
    + `xmlns="http://www.topografix.com/GPX/1/1"><trk><name>${escapeXml(track.name)}</name>\n${segments}\n</trk></gpx>\n`;
}
function trackCommand(method) {
  return async () => {
    if (!activeTrack) throw new Error('No track is recording.');
    await call(method, { id: activeTrack.id });
    await loadTracks();
  };
}
button('track-start', async () => {
  await call('tracksStart', { name: $('track-name').value });
  await loadTracks();
});
button('track-pause', trackCommand('tracksPause'));
button('track-resume', trackCommand('tracksResume'));
button('track-stop', trackCommand('tracksStop'));
$('track-close').addEventListener('click', () => { $('track-view').hidden = true; });
window.seldevanHandleBack = () => {
  if ($('track-view').hidden) return false;
  $('track-view').hidden = true;
  return true;
};

// Backup: one JSON file with points, tracks and photos, written and read in chunks.
const CHUNK_BYTES = 196608;

function toBase64(bytes) {
  let binary = '';
  for (let index = 0; index < bytes.length; index += 8192) {
    binary += String.fromCharCode(...bytes.subarray(index, index + 8192));
  }
  return btoa(binary);
}

button('backup-export', async () => {
  const photos = [];
  for (const photo of await call('photoList')) {
    let base64 = '';
    for (let offset = 0, eof = false; !eof;) {
      const chunk = await call('photoReadChunk', { id: photo.id, offset, length: CHUNK_BYTES });
      base64 += chunk.base64;
      offset = chunk.nextOffset;
      eof = chunk.eof;
    }
    const { url, ...metadata } = photo;
    photos.push({ metadata, base64 });
  }
  const tracks = [];
  for (const track of await call('tracksList')) tracks.push(await call('tracksGet', { id: track.id }));
  const backup = { points: await call('pointsList'), tracks, photos, exportedAtMs: Date.now() };
  const bytes = new TextEncoder().encode(JSON.stringify(backup));
  const start = await call('exportBinaryStart', { filename: 'field-backup.json', mimeType: 'application/json' });
  if (start.cancelled) return;
  try {
    for (let offset = 0; offset < bytes.length; offset += CHUNK_BYTES) {
      await call('exportBinaryChunk', { token: start.token, base64: toBase64(bytes.subarray(offset, offset + CHUNK_BYTES)) });
    }
    const done = await call('exportBinaryFinish', { token: start.token });
    $('backup-status').textContent = `Backup saved: ${done.bytes} bytes.`;
  } catch (error) {
    await call('exportBinaryCancel', { token: start.token }).catch(() => {});
    throw error;
  }
});

$('backup-import').addEventListener('change', () => (async () => {
  const file = $('backup-import').files[0];
  if (!file) return;
  const backup = JSON.parse(await file.text());
  for (const photo of backup.photos || []) {
    const { token } = await call('photoWriteStart', { id: photo.metadata.id, metadata: photo.metadata });
    try {
      for (let offset = 0; offset < photo.base64.length; offset += CHUNK_BYTES / 3 * 4) {
        await call('photoWriteChunk', { token, base64: photo.base64.slice(offset, offset + CHUNK_BYTES / 3 * 4) });
      }
      await call('photoWriteFinish', { token });
    } catch (error) {
      await call('photoWriteCancel', { token }).catch(() => {});
      throw error;
    }
  }
  const pointsResult = await call('pointsImport', { points: backup.points || [] });
  const tracksResult = await call('tracksImport', { tracks: backup.tracks || [] });
  $('backup-status').textContent = `Imported ${pointsResult.imported} points and ${tracksResult.imported} tracks.`;
  await loadPoints();
  await loadTracks();
})().catch((error) => alert(error.message)).finally(() => { $('backup-import').value = ''; }));

// Start
if (!bridge) {
  $('version').textContent = 'Open this page in the Seldevan Field Maps app.';
} else {
  call('getInfo').then((info) => { $('version').textContent = `Version ${info.version} on ${info.platform}.`; })
    .then(loadPoints).then(loadTracks).catch((error) => alert(error.message));
}
