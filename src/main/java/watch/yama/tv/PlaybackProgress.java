package watch.yama.tv;

/** Decides whether playback has reached the end. */
final class PlaybackProgress {
    private PlaybackProgress() {}

    /**
     * True when at least 90% has played and the remainder is within a tail of
     * 5% of the duration, clamped to between 1 and 15 seconds.
     */
    static boolean completed(long position, long duration) {
        // A non-positive duration or position never counts as completed.
        if (duration <= 0 || position <= 0) return false;
        // One hour gives 3,600,000 / 20 = 180,000, clamped to 15,000. Ten seconds gives 500,
        // raised to 1,000.
        long end = Math.max(1000L, Math.min(15_000L, duration / 20L));
        return position >= duration * 0.90d && duration - position <= end;
    }
}
