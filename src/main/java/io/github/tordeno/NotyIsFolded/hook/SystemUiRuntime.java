/*
 * Tracks, for each SystemUI notification entry, the fold state SystemUI asked for, and applies
 * preference rules on top. Attach supplies the coordinator and pipeline. Dispatch is bracketed by
 * beforeDispatch and afterDispatch, and every setFold call passes through nativeFoldChanged.
 * Writes go back through the bindings, and refreshes are coalesced onto the main looper.
 * Preference handling, refreshes and retirement run on that looper, and nativeFoldChanged acts
 * only there. retire snapshots the state into an array, which the constructor of the next instance
 * restores.
 */
package io.github.tordeno.NotyIsFolded.hook;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import io.github.tordeno.NotyIsFolded.bridge.Wire;
import io.github.tordeno.NotyIsFolded.bridge.Wire.Rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Keeps module-owned state together; HyperOsFoldBindings owns the version-specific
 * implementation captures and Xposed callbacks only delegate into this class.
 */
final class SystemUiRuntime {
    /**
     * Indices into the array built by retire; their order must match that array literal, and
     * FoldModule reads SAVED_LOADER.
     */
    static final int SAVED_LOADER = 0;
    private static final int SAVED_COORDINATOR = 1;
    private static final int SAVED_PIPELINE = 2;
    private static final int SAVED_SESSION = 3;
    private static final int SAVED_LAST_REQUEST = 4;
    private static final int SAVED_SNAPSHOTS = 5;
    private static final int SAVED_HISTORY = 6;

    /**
     * A native fold value tied to the notification object it was seen with; it counts only while
     * the entry still holds that same object.
     */
    private record NativeFold(StatusBarNotification sbn, boolean folded) {}

    private final ClassLoader loader;
    private final SharedPreferences settings;
    private final Handler main = new Handler(Looper.getMainLooper());
    final HyperOsFoldBindings hooks;
    /**
     * Holds only entries whose rule is not SYSTEM; reconcile prunes entries that have left the
     * pipeline.
     */
    private final IdentityHashMap<Object, NativeFold> applied = new IdentityHashMap<>();
    /**
     * seen and lastPosts hold channel keys and the latest post time per package; they are handed
     * to the responder and survive hot reload.
     */
    private final Set<String> seen = new HashSet<>();
    private final Map<String, Long> lastPosts = new HashMap<>();
    private final CatalogResponder responder;
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
            (preferences, key) -> main.post(() -> onPreferencesChanged(key));
    /**
     * A single Runnable instance, so removeCallbacks can drop a pending refresh before it is
     * posted again.
     */
    private final Runnable updateDisplay = this::refreshDisplay;

    private Map<String, Rule> rules = Map.of();
    private Object coordinator;
    private Object pipeline;
    private Context context;
    /**
     * Nesting counter; only the outermost dispatch restores native values and reconciles.
     */
    private int dispatchDepth;
    /**
     * True while the module itself calls setFold, so nativeFoldChanged passes the value through
     * untouched.
     */
    private boolean moduleWrite;
    /**
     * Volatile because hook callbacks may read it off the main thread after retire sets it there.
     */
    private volatile boolean retired;

    SystemUiRuntime(ClassLoader loader, SharedPreferences settings, Object[] saved)
            throws ReflectiveOperationException {
        this.loader = loader;
        this.settings = settings;
        hooks = new HyperOsFoldBindings(loader);
        // Takes the session and last request from the snapshot, so catalog exchanges carry across
        // a reload.
        responder = new CatalogResponder(main, settings,
                saved == null ? null : (String) saved[SAVED_SESSION],
                saved == null ? null : (String) saved[SAVED_LAST_REQUEST]);
        if (saved == null) {
            return;
        }
        coordinator = saved[SAVED_COORDINATOR];
        pipeline = saved[SAVED_PIPELINE];
        if (coordinator != null) {
            context = hooks.context(coordinator);
        }
        // Each row is {entry, notification, folded}, exactly as retire writes it.
        for (Object[] fold : (Object[][]) saved[SAVED_SNAPSHOTS]) {
            applied.put(fold[0], new NativeFold((StatusBarNotification) fold[1], (boolean) fold[2]));
        }
        // History is restored only when the array includes that slot.
        if (saved.length > SAVED_HISTORY) {
            Bundle history = (Bundle) saved[SAVED_HISTORY];
            seen.addAll(history.getStringArrayList("observed_channels"));
            Bundle latest = history.getBundle("last_posts");
            for (String packageName: latest.keySet()) {
                lastPosts.put(packageName, latest.getLong(packageName));
            }
        }
    }

    void start() {
        settings.registerOnSharedPreferenceChangeListener(listener);
        // A null key makes onPreferencesChanged load the rules and handle both pending request
        // types.
        main.post(() -> onPreferencesChanged(null));
    }

    void onAttached(Object attachedCoordinator, Object attachedPipeline)
            throws IllegalAccessException {
        coordinator = attachedCoordinator;
        pipeline = attachedPipeline;
        context = hooks.context(attachedCoordinator);
        // Runs a full pass again, since earlier passes could not reconcile without a pipeline or
        // answer requests without a context.
        main.post(() -> onPreferencesChanged(null));
    }

    private void onPreferencesChanged(String key) {
        if (retired) {
            return;
        }
        if (key == null || "rules".equals(key)) {
            try {
                rules = Wire.readRules(settings.getString("rules", null));
                reconcile();
            } catch (Exception e) {
                Log.e(FoldModule.TAG, "Cannot apply fold rules", e);
            }
        }
        // Catalog requests need a context, which exists only after attach or a restore with a
        // coordinator.
        if (context == null) {
            return;
        }
        try {
            if (key == null || "request".equals(key)) {
                responder.handleRequest(context, settings, seen, lastPosts);
            }
            if (key == null || "icon_request".equals(key)) {
                responder.handleIconRequest(context, settings);
            }
        } catch (Exception e) {
            Log.e(FoldModule.TAG, "Cannot handle catalog request", e);
        }
    }

    /**
     * On the outermost dispatch, writes each remembered native value back when the entry still
     * holds the same notification object. For example, an entry SystemUI folded but a rule
     * unfolded is set to folded again before dispatch, and afterDispatch reapplies the rule.
     */
    void beforeDispatch() {
        if (retired || dispatchDepth++ != 0) {
            return;
        }
        try {
            for (Map.Entry<Object, NativeFold> e : applied.entrySet()) {
                NativeFold fold = e.getValue();
                if (hooks.sbn(e.getKey()) == fold.sbn()) {
                    writeFold(e.getKey(), fold.folded(), false);
                }
            }
        } catch (ReflectiveOperationException e) {
            Log.e(FoldModule.TAG, "Cannot restore native state before dispatch", e);
        }
    }

    void afterDispatch() {
        if (retired || --dispatchDepth != 0) {
            return;
        }
        try {
            reconcile();
        } catch (ReflectiveOperationException e) {
            Log.e(FoldModule.TAG, "Cannot apply rules after dispatch", e);
        }
    }

    /**
     * Returns the value setFold should use. Module writes, off-main calls and a retired runtime
     * get the requested value back. Otherwise the value is recorded as native state for
     * rule-governed entries. During dispatch it passes unchanged because afterDispatch reconciles;
     * outside dispatch the rule applies at once, and a refresh is queued if the result differs.
     */
    boolean nativeFoldChanged(Object entry, boolean requested) {
        if (retired || moduleWrite || !main.getLooper().isCurrentThread()) {
            return requested;
        }
        try {
            StatusBarNotification sbn = hooks.sbn(entry);
            Rule rule = ruleFor(sbn);
            if (rule == Rule.SYSTEM) {
                applied.remove(entry);
                return requested;
            }
            applied.put(entry, new NativeFold(sbn, requested));
            if (dispatchDepth != 0) {
                return requested;
            }
            boolean effective = Wire.effectiveFold(requested, rule);
            if (effective != requested) {
                scheduleRefresh();
            }
            return effective;
        } catch (ReflectiveOperationException e) {
            Log.e(FoldModule.TAG, "Cannot track native fold", e);
            return requested;
        }
    }

    /**
     * Computes each entry's native value, using its snapshot if the notification object is
     * unchanged or else the current field. It writes the rule's result only where that differs
     * from the current value, using the background path, and posts at most one refresh.
     */
    private void reconcile() throws ReflectiveOperationException {
        if (pipeline == null) {
            return;
        }
        Collection<Object> notifications = hooks.allNotifications(pipeline);
        // Drops snapshots for entries that have left the pipeline, so the map does not keep them
        // alive.
        applied.keySet().retainAll(notifications);
        boolean changed = false;
        for (Object entry : notifications) {
            StatusBarNotification sbn = hooks.sbn(entry);
            if (sbn == null) {
                continue;
            }
            String channel = channelKey(sbn);
            if (channel != null && !hooks.isFoldEntrance(sbn)) {
                seen.add(channel);
                String packageName = sbn.getPackageName();
                long postedAt = sbn.getPostTime();
                // Keeps the largest post time per package; a missing package counts as 0.
                if (postedAt > lastPosts.getOrDefault(packageName, 0L)) {
                    lastPosts.put(packageName, postedAt);
                }
            }
            NativeFold snapshot = applied.get(entry);
            boolean current = hooks.readFold(sbn);
            boolean native_fold = current;
            // A snapshot of a replaced notification object is ignored, so updates start from the
            // value SystemUI set on the new object.
            if (snapshot != null && snapshot.sbn() == sbn) {
                native_fold = snapshot.folded();
            }
            Rule rule = ruleFor(sbn);
            if (rule == Rule.SYSTEM) {
                applied.remove(entry);
            } else {
                applied.put(entry, new NativeFold(sbn, native_fold));
            }
            boolean fold = Wire.effectiveFold(native_fold, rule);
            if (current != fold) {
                changed = true;
                writeFold(entry, fold, true);
            }
        }
        if (changed) {
            scheduleRefresh();
        }
    }

    /**
     * Returns SYSTEM for other users, for notifications without a channel or a configured rule,
     * and for group summaries and entrance notifications. It also returns SYSTEM whenever
     * suppression is active.
     */
    private Rule ruleFor(StatusBarNotification sbn) throws ReflectiveOperationException {
        String channel = channelKey(sbn);
        if (channel == null) {
            return Rule.SYSTEM;
        }
        Rule rule = rules.getOrDefault(channel, Rule.SYSTEM);
        if (rule == Rule.SYSTEM || (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0
                || hooks.isFoldEntrance(sbn) || hooks.shouldSuppressFold()) {
            return Rule.SYSTEM;
        }
        return rule;
    }

    private static String channelKey(StatusBarNotification sbn) {
        // Notifications of users other than this process's user get no key, so their rule is
        // SYSTEM.
        if (sbn == null || !Process.myUserHandle().equals(sbn.getUser())) {
            return null;
        }
        Notification notification = sbn.getNotification();
        if (notification.getChannelId() == null) {
            return null;
        }
        return Wire.channelKey(0, sbn.getPackageName(), notification.getChannelId());
    }

    private void writeFold(Object entry, boolean fold, boolean background)
            throws ReflectiveOperationException {
        // Reset in finally, so a failing invoke cannot leave the setFold hook bypassed.
        moduleWrite = true;
        try {
            hooks.writeFold(coordinator, entry, fold, background);
        } finally {
            moduleWrite = false;
        }
    }

    private void scheduleRefresh() {
        // Removing the pending runnable first merges several requests made before the looper runs
        // it into one refresh.
        main.removeCallbacks(updateDisplay);
        main.post(updateDisplay);
    }

    private void refreshDisplay() {
        if (retired || coordinator == null) {
            return;
        }
        try {
            hooks.refreshDisplay(coordinator);
        } catch (ReflectiveOperationException e) {
            Log.e(FoldModule.TAG, "Cannot refresh More notifications", e);
        }
    }

    /**
     * Runs the snapshot on the main looper so it cannot interleave with callbacks there, and waits
     * at most three seconds; a timeout throws out to onHotReloading. Setting retired and removing
     * all queued messages first keeps pending work from touching state after the snapshot. The
     * responder shuts down only after the snapshot succeeds.
     */
    Object[] retire() throws Exception {
        FutureTask<Object[]> snapshot = new FutureTask<>(() -> {
            retired = true;
            settings.unregisterOnSharedPreferenceChangeListener(listener);
            main.removeCallbacksAndMessages(null);
            Object[][] folds = new Object[applied.size()][];
            int index = 0;
            for (Map.Entry<Object, NativeFold> e : applied.entrySet()) {
                folds[index++] = new Object[] {e.getKey(), e.getValue().sbn(), e.getValue().folded()};
            }
            Bundle history = new Bundle();
            history.putStringArrayList("observed_channels", new ArrayList<>(seen));
            Bundle latest = new Bundle();
            lastPosts.forEach(latest::putLong);
            history.putBundle("last_posts", latest);
            return new Object[] {
                    loader, coordinator, pipeline, responder.session(), responder.lastRequest(), folds, history
            };
        });
        // Runs inline when already on the main looper, since posting and then waiting there would
        // block until the timeout.
        if (main.getLooper().isCurrentThread()) {
            snapshot.run();
        } else {
            main.post(snapshot);
        }
        Object[] saved = snapshot.get(3, TimeUnit.SECONDS);
        responder.shutdown();
        return saved;
    }
}
