/*
 * Loads the catalogue on one background thread and reports to a listener on the main thread. Each
 * load first offers the in-memory catalogue or the on-disk copy as a cached result, then fetches
 * the network copy and reports it as fresh, or reports failure along with whether a cached copy
 * was shown. A fresh body is parsed before it is written to the cache file, and close stops the
 * worker and suppresses any pending callbacks.
 */
package watch.yama.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CatalogueRepository implements AutoCloseable {
    interface Listener { void loaded(Catalogue catalogue, boolean cached); void failed(boolean cached); }
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Both connection and closed are volatile because close runs on another thread and must see
     * the live connection in order to cut it off.
     */
    private final AtomicFile cache; private final boolean testNetworkFailure; private volatile HttpURLConnection connection; private volatile boolean closed;

    CatalogueRepository(Context context, boolean testNetworkFailure) {
        this.testNetworkFailure = testNetworkFailure;
        cache = new AtomicFile(new File(context.getFilesDir(), "native-catalogue.json"));
    }

    void load(Listener listener) {
        worker.execute(() -> {
            Catalogue cached = NativeApp.catalogue;
            // A missing or unparsable cache file is ignored, leaving nothing to show until the
            // network answers.
            if (cached == null) try (InputStream stream = cache.openRead()) { cached = new Catalogue(read(stream)); } catch (Exception ignored) { }
            Catalogue start = cached;
            if (start != null) main.post(() -> { if (!closed) { NativeApp.catalogue = start; listener.loaded(start, true); } });
            try {
                URL endpoint = new URL(Catalogue.ORIGIN + "/api/movies");
                // A test run routes through an unreachable local proxy to force a network failure.
                connection = (HttpURLConnection) (testNetworkFailure ? endpoint.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9))) : endpoint.openConnection());
                connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
                connection.setRequestProperty("User-Agent", "NorthlightTVNative/0.3.3 AndroidTV");
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("Catalogue unavailable");
                String body; try (InputStream stream = connection.getInputStream()) { body = read(stream); }
                // Parsing happens before the cache write, so a body that does not parse throws and
                // never replaces the stored copy.
                Catalogue fresh = new Catalogue(body); FileOutputStream output = null;
                // A failed cache write is rolled back with failWrite and does not stop the fresh
                // catalogue from being delivered.
                try { output = cache.startWrite(); output.write(body.getBytes(StandardCharsets.UTF_8)); cache.finishWrite(output); } catch (Exception ignored) { if (output != null) cache.failWrite(output); }
                main.post(() -> { if (!closed) { NativeApp.catalogue = fresh; listener.loaded(fresh, false); } });
            } catch (Exception exception) { main.post(() -> { if (!closed) listener.failed(start != null); }); } finally { if (connection != null) connection.disconnect(); connection = null; }
        });
    }

    private String read(InputStream stream) throws Exception {
        // An overall 20-second limit on elapsed realtime, checked after each chunk arrives, on top
        // of the connection's own timeouts.
        long deadline = SystemClock.elapsedRealtime() + 20000L;
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
        // The 12 MiB cap is checked before each chunk is appended, so oversized bodies fail before
        // they are fully buffered.
        while ((read = stream.read(buffer)) != -1) { if (SystemClock.elapsedRealtime() > deadline) throw new SocketTimeoutException("Catalogue timeout"); if (output.size() + read > 12 * 1024 * 1024) throw new Exception("Catalogue too large"); output.write(buffer, 0, read); }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Disconnecting unblocks a pending network read, shutdownNow interrupts the worker, and
     * removing callbacks drops results already posted to the main thread.
     */
    @Override public void close() { closed = true; HttpURLConnection open = connection; if (open != null) open.disconnect(); worker.shutdownNow(); main.removeCallbacksAndMessages(null); }
}
