package watch.yama.tv;

final class AparatRecovery {
    static final int REFRESH = 1;
    static final int FALLBACK = 2;
    static final int STOP = 3;
    private boolean hls;
    private boolean mp4;

    /**
     * Clears both one-shot refresh flags, so the next source again gets one refresh per format.
     */
    void reset() {
        hls = false;
        mp4 = false;
    }

    // Each format gets one refresh; a failed HLS stream then falls back to MP4 when available.
    int next(boolean failedMp4, boolean hasOtherFormat) {
        if (failedMp4) {
            if (!mp4) {
                mp4 = true;
                return REFRESH;
            }
            return STOP;
        }
        if (!hls) {
            hls = true;
            return REFRESH;
        }
        return hasOtherFormat ? FALLBACK : STOP;
    }
}
