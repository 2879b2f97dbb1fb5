/*
 * Resolves a video link into stream addresses by fetching JSON metadata on one background thread
 * and handing the outcome to a Result on the main thread. Each resolve first cancels the previous
 * request and bumps a generation counter. Every posted callback runs only while that counter is
 * unchanged and the resolver is not closed, so stale answers are dropped. The open connection is
 * shared under the object lock so cancel can disconnect it during a read. After close, resolve
 * does nothing.
 */
package watch.yama.tv;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class AparatResolver implements AutoCloseable {
    interface Result {
        void loaded(AparatSource.Stream stream);
        void failed();
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Future<?> pending;
    private HttpURLConnection connection;
    /**
     * Incremented by every cancel; each task keeps the value it started with, e.g. resolve
     * captures 1, a second resolve raises it to 2, so the first task's callbacks are skipped.
     */
    private int generation;
    private boolean closed;

    synchronized void resolve(String source, Result result) {
        // Cancelling before capturing the generation makes any callback still queued from the
        // previous request stale.
        cancel();
        if (closed) return;
        int expected = generation;
        String id = AparatSource.videoId(source);
        // A link with no id still fails asynchronously on the main thread, so the callback never
        // runs inside resolve and a later cancel can still suppress it.
        if (id.isEmpty()) {
            main.post(() -> {
                synchronized (this) {
                    if (!closed && generation == expected) result.failed();
                }
            });
            return;
        }
        pending = worker.submit(() -> {
            HttpURLConnection local = null;
            try {
                local = (HttpURLConnection) new URL(
                        "https://www.tvapp.example/api/aparat/" + id).openConnection();
                local.setConnectTimeout(10_000);
                local.setReadTimeout(15_000);
                local.setUseCaches(false);
                local.setInstanceFollowRedirects(false);
                local.setRequestProperty("Accept", "application/json");
                local.setRequestProperty("User-Agent", "TvAppNative/0.3.4 AndroidTV");
                // If a cancel or close happened while the connection was being configured, drop it
                // and exit without any callback; otherwise publish it so cancel can disconnect it.
                synchronized (this) {
                    if (closed || generation != expected) {
                        local.disconnect();
                        return;
                    }
                    connection = local;
                }
                String type = local.getContentType();
                // A non-200 status, a missing content type or one without the JSON type all take
                // the failure path through the exception.
                if (local.getResponseCode() != HttpURLConnection.HTTP_OK
                        || type == null || !type.toLowerCase(Locale.ROOT).contains("application/json")) {
                    throw new IllegalStateException("Metadata unavailable");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = local.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // Caps the body at 1,000,000 bytes and about 20 s from the start of reading;
                    // the deadline is checked only after each read returns, while each single read
                    // is bounded by the 15 s read timeout.
                    long deadline = SystemClock.elapsedRealtime() + 20_000;
                    while ((read = input.read(buffer)) != -1) {
                        if (bytes.size() + read > 1_000_000
                                || SystemClock.elapsedRealtime() > deadline)
                            throw new IllegalStateException("Metadata limit");
                        bytes.write(buffer, 0, read);
                    }
                }
                AparatSource.Stream stream = AparatSource.parse(
                        bytes.toString(StandardCharsets.UTF_8.name()));
                main.post(() -> {
                    synchronized (this) {
                        if (!closed && generation == expected) result.loaded(stream);
                    }
                });
            } catch (Exception ignored) {
                // Any error, including the I/O error or interrupt caused by cancel, reaches this
                // path, but the generation check keeps it silent after a cancel.
                main.post(() -> {
                    synchronized (this) {
                        if (!closed && generation == expected) result.failed();
                    }
                });
            } finally {
                if (local != null) local.disconnect();
                // Clear the shared field only if it still holds this task's connection, so a newer
                // request's connection is not lost.
                synchronized (this) {
                    if (connection == local) connection = null;
                }
            }
        });
    }

    synchronized void cancel() {
        generation++;
        if (pending != null) {
            // Passing true interrupts the worker if the task is already running.
            pending.cancel(true);
            pending = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Setting closed first blocks new requests and every queued callback; shutdownNow then
     * interrupts the worker and stops later submissions.
     */
    @Override
    public synchronized void close() {
        closed = true;
        cancel();
        worker.shutdownNow();
    }
}
