/*
 * Answers requests that the settings side leaves in shared preferences, runs them on one
 * background thread, and pushes the results back by calling a content provider. Each request
 * carries an id, and the last id handled is remembered, so reading the same preference value again
 * does nothing. Catalog and icon work share the single worker: a new catalog request cancels both
 * running tasks, while a new icon request cancels only the previous icon task. Every published
 * bundle carries this instance's session id. A restart request kills the process only when it
 * names that session. After shutdown, no new work is accepted and nothing more is published.
 */
package io.github.tordeno.NotyIsFolded.hook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import io.github.tordeno.NotyIsFolded.bridge.Wire;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogResponder {
    /**
     * Results travel as ContentResolver.call on this provider; a null reply counts as not
     * delivered.
     */
    private static final Uri RESULTS = Uri.parse("content://io.github.tordeno.NotyIsFolded.results");

    private final Handler main;
    /**
     * One thread runs catalog and icon tasks strictly one at a time, in submission order.
     * cancel(true) on their Futures interrupts a running task and stops a queued one from
     * starting.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final String session;

    /**
     * Ids of the most recent catalog and icon requests already taken, used to ignore repeats of
     * the same preference value.
     */
    private String lastRequest;
    private String lastIconRequest;
    /**
     * Kept so that a newer request can cancel work that is still queued or running.
     */
    private Future<?> activeCatalogTask;
    private Future<?> activeIconTask;
    /**
     * Volatile because shutdown sets it on one thread while worker tasks read it.
     */
    private volatile boolean stopped;

    /**
     * A null session gets a fresh random UUID. The icon request id already in preferences is
     * marked as taken, so that request is not replayed. Unparsable JSON is ignored and leaves the
     * id null.
     */
    CatalogResponder(Handler mainHandler, SharedPreferences preferences, String session, String lastRequest) {
        main = mainHandler;
        this.session = session != null ? session : UUID.randomUUID().toString();
        this.lastRequest = lastRequest;
        String pendingIcon = preferences.getString(Wire.ICON_REQUEST, null);
        if (pendingIcon != null) {
            try {
                lastIconRequest = new JSONObject(pendingIcon).optString(Wire.ID, null);
            } catch (Exception ignored) {
            }
        }
    }

    String session() {
        return session;
    }

    String lastRequest() {
        return lastRequest;
    }

    /**
     * The id is recorded before any work is queued, so a request whose task later fails or is
     * cancelled is not run again. Malformed request JSON, or a missing id or op, throws to the
     * caller.
     */
    void handleRequest(Context context, SharedPreferences requests, Set<String> observed, Map<String, Long> lastPosts) throws Exception {
        String pending = requests.getString(Wire.REQUEST, null);
        if (pending == null) {
            return;
        }
        JSONObject request = new JSONObject(pending);
        String id = request.getString(Wire.ID);
        if (id.equals(lastRequest)) {
            return;
        }
        lastRequest = id;
        String operation = request.getString(Wire.OP);
        if (Wire.RESTART.equals(operation)) {
            // A restart naming another session does not kill this process; a heartbeat is
            // published instead, carrying this session id.
            if (!session.equals(request.optString(Wire.SESSION))) {
                submitCatalog(() -> publish(context, Wire.METHOD_HEARTBEAT, new Bundle()));
                return;
            }
            Bundle result = new Bundle();
            result.putString(Wire.ID, id);
            result.putString(Wire.OP, Wire.RESTART);
            submitCatalog(() -> {
                // The kill happens only after the provider accepted the result, and 250 ms later
                // on the main handler rather than on the worker thread.
                if (publish(context, Wire.METHOD_RESULT, result)) {
                    main.postDelayed(() -> Process.killProcess(Process.myPid()), 250);
                }
            });
            return;
        }

        Set<String> observedSnapshot;
        Map<String, Long> lastPostSnapshot;
        // Apps and channels tasks read immutable copies taken here, not the live collections.
        // Set.copyOf and Map.copyOf throw NullPointerException on null elements, keys or values.
        // Other operations do not use this data, so they get empty sets.
        if (Wire.APPS.equals(operation) || Wire.CHANNELS.equals(operation)) {
            observedSnapshot = Set.copyOf(observed);
            lastPostSnapshot = Map.copyOf(lastPosts);
        } else {
            observedSnapshot = Set.of();
            lastPostSnapshot = Map.of();
        }

        // Empty string when the request has no package field; only the channels operation uses it.
        String packageName = request.optString(Wire.PACKAGE);
        submitCatalog(() -> {
            Bundle result;
            try {
                result = ChannelCatalog.read(context, operation, packageName, observedSnapshot, lastPostSnapshot);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception exception) {
                // Failures caused by cancellation are dropped silently. Other failures become a
                // bundle whose only payload is the exception's simple class name under ERROR.
                if (stopped || Thread.currentThread().isInterrupted()) {
                    return;
                }
                Log.e("NotyIsFolded", "Catalog request failed: " + operation, exception);
                result = new Bundle();
                result.putString(Wire.ERROR, exception.getClass().getSimpleName());
            }
            // Checked again because cancellation can arrive after read returns.
            if (stopped || Thread.currentThread().isInterrupted()) {
                return;
            }
            // Echoing id and op lets the receiver match this reply to its request.
            result.putString(Wire.ID, id);
            result.putString(Wire.OP, operation);
            publish(context, Wire.METHOD_RESULT, result);
        });
    }

    /**
     * Deduplicated by id, the same way handleRequest is. For example, a request listing 20
     * packages is cut to the first 12. A missing entries array or icon_size throws JSONException
     * to the caller.
     */
    void handleIconRequest(Context context, SharedPreferences requests) throws Exception {
        String pending = requests.getString(Wire.ICON_REQUEST, null);
        if (pending == null) {
            return;
        }
        JSONObject request = new JSONObject(pending);
        String id = request.getString(Wire.ID);
        if (id.equals(lastIconRequest)) {
            return;
        }
        lastIconRequest = id;
        JSONArray array = request.getJSONArray(Wire.ENTRIES);
        ArrayList<String> packages = new ArrayList<>();
        for (int index = 0; index < Math.min(array.length(), Wire.ICON_BATCH_SIZE); index++) {
            packages.add(array.getString(index));
        }
        int size = request.getInt(Wire.ICON_SIZE);

        submitIcons(() -> {
            try {
                Bundle result = ChannelCatalog.icons(context, packages, size);
                try {
                    if (stopped || Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    result.putString(Wire.ID, id);
                    publish(context, Wire.METHOD_ICONS, result);
                } finally {
                    // The bitmaps have been handed over, so free them here
                    ArrayList<Bundle> entries = result.getParcelableArrayList(Wire.ENTRIES, Bundle.class);
                    if (entries != null) {
                        for (Bundle entry : entries) {
                            Bitmap icon = entry.getParcelable(Wire.ICON, Bitmap.class);
                            if (icon != null) {
                                icon.recycle();
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                // Failures after shutdown are not logged, because interrupted work is then normal.
                if (!stopped) {
                    Log.w("NotyIsFolded", "Icon request failed", exception);
                }
            }
        });
    }

    /**
     * stopped is set first, so running tasks skip publishing and any later submit is refused.
     * shutdownNow then interrupts the worker. If the worker does not end within 3 seconds,
     * IllegalStateException is thrown.
     */
    void shutdown() throws InterruptedException {
        stopped = true;
        worker.shutdownNow();
        if (!worker.awaitTermination(3, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Catalog task is still running");
        }
    }

    /**
     * A catalog request takes priority: any queued or running icon task is dropped along with the
     * previous catalog task.
     */
    private void submitCatalog(Runnable action) {
        if (stopped) {
            return;
        }
        if (activeCatalogTask != null) {
            activeCatalogTask.cancel(true);
        }
        if (activeIconTask != null) {
            activeIconTask.cancel(true);
        }
        activeCatalogTask = worker.submit(action);
    }

    /**
     * Only the previous icon task is cancelled, so a running catalog task finishes and the new
     * icon task waits behind it.
     */
    private void submitIcons(Runnable action) {
        if (stopped) {
            return;
        }
        if (activeIconTask != null) {
            activeIconTask.cancel(true);
        }
        activeIconTask = worker.submit(action);
    }

    /**
     * Adds the session to the caller's bundle, changing it in place. Returns true only when the
     * provider returned a non-null bundle. Returns false when stopped, when context is null, or
     * when the call throws a RuntimeException, which is logged.
     */
    private boolean publish(Context context, String method, Bundle extras) {
        if (stopped || context == null) {
            return false;
        }
        extras.putString(Wire.SESSION, session);
        Bundle result;
        try {
            result = context.getContentResolver().call(RESULTS, method, null, extras);
        } catch (RuntimeException exception) {
            Log.w("NotyIsFolded", "Cannot reach settings: " + method, exception);
            return false;
        }
        return result != null;
    }
}
