/*
 * Decides whether a GPS fix is good enough to become part of a recorded track. TrackRecordingService
 * asks before it queues a fix, and TrackStore asks again before it stores one, both with the two
 * clocks read when the fix arrived, so a fix is judged by its age at receipt.
 */
package nz.seldevan.fieldmaps;

final class TrackMath {
    /**
     * A fix whose horizontal accuracy is worse than this many metres is too coarse for a track.
     */
    static final double MAX_ACCURACY_METRES = 100;
    /**
     * A fix more than 10 s old by the elapsed-realtime clock is stale.
     */
    static final long MAX_FIX_AGE_NANOS = 10_000_000_000L;

    private TrackMath() { }

    /**
     * True only for finite coordinates in range, an accuracy above 0 and at most
     * MAX_ACCURACY_METRES, a positive fix time, and a fix stamped on the elapsed-realtime clock no
     * later than currentElapsed and no more than MAX_FIX_AGE_NANOS before it. currentWall is not
     * judged here: TrackStore uses it to date the fix.
     */
    static boolean validFix(double longitude, double latitude, double accuracy, long fixTime,
            long fixElapsed, long currentElapsed, long currentWall) {
        return Double.isFinite(longitude) && Math.abs(longitude) <= 180
                && Double.isFinite(latitude) && Math.abs(latitude) <= 90
                && Double.isFinite(accuracy) && accuracy > 0 && accuracy <= MAX_ACCURACY_METRES
                && fixTime > 0 && fixElapsed > 0 && fixElapsed <= currentElapsed
                && currentElapsed - fixElapsed <= MAX_FIX_AGE_NANOS;
    }
}
