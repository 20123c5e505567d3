/*
 * Resolves the SystemUI classes, methods and fields that the runtime needs, once per class loader,
 * and wraps them in small accessors. Whether the expanded notification class has an mIsFold field
 * selects between two layouts. The layout without that field, called legacy here, changes the util
 * class, the class holding the suppression methods, how fold state is read, and which names the
 * entrance refresh uses. Missing required members make the constructor throw; optional ones stay
 * null and their accessors fall back.
 */
package io.github.tordeno.NotyIsFolded.hook;

import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

/** Version-specific HyperOS reflection. */
final class HyperOsFoldBindings {
    private static final String COLLECTION = "com.android.systemui.statusbar.notification.collection.";

    /**
     * attach, dispatch and setFold are package-visible because FoldModule hooks them directly.
     */
    final Method attach;
    final Method dispatch;
    final Method setFold;
    private final Method allNotifications;
    private final Method markFold;
    private final Method invalidate;
    private final Method suppressFold;
    private final Method isEntrance;
    /**
     * Non-null exactly in the legacy layout, where fold state is read through a static method
     * rather than a field.
     */
    private final Method readLegacyFold;
    /**
     * Null in the legacy layout; this absence is what marks the layout as legacy.
     */
    private final Field isFolded;
    private final Field sbnField;
    private final Field contextField;
    private final FoldEntranceRefresh refreshEntrance;

    HyperOsFoldBindings(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> coordinator = loader.loadClass(
                COLLECTION + "coordinator.FoldCoordinator");
        Class<?> pipeline = loader.loadClass(COLLECTION + "NotifPipeline");
        Class<?> collection = loader.loadClass(COLLECTION + "NotifCollection");
        Class<?> entry = loader.loadClass(COLLECTION + "NotificationEntry");
        Class<?> expanded = loader.loadClass(
                "com.android.systemui.statusbar.notification.ExpandedNotification");
        isFolded = fieldIfPresent(expanded, "mIsFold");
        // For example, when mIsFold is missing, legacy is true, so NotificationUtil is loaded
        // without the utils package and the suppression methods are looked up on it.
        boolean legacy = isFolded == null;
        Class<?> util = loader.loadClass("com.android.systemui.statusbar.notification."
                + (legacy ? "NotificationUtil" : "utils.NotificationUtil"));
        Class<?> suppressTarget = legacy ? util
                : loader.loadClass("com.miui.systemui.notification.MiuiBaseNotifUtil");

        attach = method(coordinator, "attach", pipeline);
        dispatch = method(collection, "dispatchEvents");
        setFold = method(util, "setFold", entry, boolean.class);
        allNotifications = method(pipeline, "getAllNotifs");
        // Optional; when absent, writeFold uses setFold for background writes as well.
        markFold = methodIfPresent(coordinator, "markEntryInfoWhenConfigChanged", entry, boolean.class);
        invalidate = method(coordinator, "invalidateListWithFold", String.class);
        suppressFold = method(suppressTarget, "shouldSuppressFold");
        // The parameter type differs by layout; when the method is absent, isFoldEntrance falls
        // back to an extras flag.
        isEntrance = methodIfPresent(suppressTarget, "isFoldEntrance", legacy ? expanded : StatusBarNotification.class);
        readLegacyFold = legacy ? method(util, "isFold", expanded) : null;
        sbnField = field(entry, "mSbn");
        contextField = field(coordinator, "context");
        refreshEntrance = bindEntranceRefresh(loader, coordinator, legacy);
    }

    @SuppressWarnings("unchecked")
    Collection<Object> allNotifications(Object pipeline) throws ReflectiveOperationException {
        return (Collection<Object>) allNotifications.invoke(pipeline);
    }

    StatusBarNotification sbn(Object entry) throws IllegalAccessException {
        return (StatusBarNotification) sbnField.get(entry);
    }

    Context context(Object coordinator) throws IllegalAccessException {
        return (Context) contextField.get(coordinator);
    }

    boolean readFold(StatusBarNotification sbn) throws ReflectiveOperationException {
        // In the current layout the field is read straight from the notification, so the object
        // must be an instance of the expanded notification class or getBoolean throws.
        return readLegacyFold == null ? isFolded.getBoolean(sbn) : (boolean) readLegacyFold.invoke(null, sbn);
    }

    /**
     * Background writes go through the coordinator's config-change marker when it exists. Every
     * other write calls the static setFold, which FoldModule hooks, so callers must stop that hook
     * from treating the write as a native change.
     */
    void writeFold(Object coordinator, Object entry, boolean folded, boolean background)
            throws ReflectiveOperationException {
        if (background && markFold != null) {
            markFold.invoke(coordinator, entry, folded);
        } else {
            setFold.invoke(null, entry, folded);
        }
    }

    boolean isFoldEntrance(StatusBarNotification sbn) throws ReflectiveOperationException {
        if (isEntrance != null) {
            return (boolean) isEntrance.invoke(null, sbn);
        }
        // Fallback when there is no entrance method: a notification without extras is never an
        // entrance.
        Bundle extras = sbn.getNotification().extras;
        return extras != null && extras.getBoolean("miui_unimportant");
    }

    boolean shouldSuppressFold() throws ReflectiveOperationException {
        return (boolean) suppressFold.invoke(null);
    }

    /**
     * Invalidates the coordinator's list first, then brings the entrance and its showing state in
     * line.
     */
    void refreshDisplay(Object coordinator) throws ReflectiveOperationException {
        invalidate.invoke(coordinator, FoldModule.TAG);
        refreshEntrance.update(coordinator);
    }

    /**
     * Picks one of two refresh strategies at bind time. If the debounce accessor exists, the
     * refresh calls it and then, if the folder is showing while shouldShow is false, calls
     * back2Shade(true). Otherwise the refresh clears the showing flag when the entrance should not
     * show, then calls checkFoldEntrance with the current user handle.
     */
    private static FoldEntranceRefresh bindEntranceRefresh(
            ClassLoader loader, Class<?> coordinator, boolean legacy) throws ReflectiveOperationException {
        Field manager = field(coordinator, "foldManager");
        Method deBounceCheck = methodIfPresent(coordinator, "access$deBounceCheckFoldEntrance", coordinator);
        // The manager field's declared type is used only when it is a concrete class and no
        // debounce accessor exists. In every other case the showing field and setter are looked up
        // on the named implementation class.
        Class<?> foldManager = manager.getType().isInterface()
                || deBounceCheck != null
                ? loader.loadClass("com.android.systemui.statusbar.notification.history.FoldNotifManagerImpl")
                : manager.getType();
        Field showing = field(foldManager, legacy ? "isShowingUnimportant" : "isShowingFold");
        Method shouldShow = method(coordinator, "shouldShow");
        if (deBounceCheck != null) {
            Method setShowing = method(foldManager, "back2Shade", boolean.class);
            return owner -> {
                // The accessor is static, so it is invoked with a null receiver and the
                // coordinator as its argument.
                deBounceCheck.invoke(null, owner);
                Object folder = manager.get(owner);
                if (showing.getBoolean(folder) && !(boolean) shouldShow.invoke(owner)) {
                    setShowing.invoke(folder, true);
                }
            };
        }
        Field entranceController = field(coordinator, "foldEntranceController");
        Field userTracker = field(coordinator, "userTracker");
        Method checkFoldEntrance = method(entranceController.getType(), "checkFoldEntrance",
                boolean.class, UserHandle.class);
        // getUserHandle is resolved on the implementation class, so the object held in userTracker
        // must be an instance of it.
        Method currentUserHandle = method(loader.loadClass("com.android.systemui.settings.UserTrackerImpl"),
                "getUserHandle");
        Method setShowing = method(foldManager,
                legacy ? "setShowingUnimportant" : "setShowingFold", boolean.class);
        return owner -> {
            boolean entranceRequested = (boolean) shouldShow.invoke(owner);
            Object folder = manager.get(owner);
            if (!entranceRequested && showing.getBoolean(folder)) {
                setShowing.invoke(folder, false);
            }
            checkFoldEntrance.invoke(entranceController.get(owner),
                    entranceRequested, currentUserHandle.invoke(userTracker.get(owner)));
        };
    }

    /**
     * getDeclaredMethod finds only members declared on owner itself, not inherited ones; a missing
     * member throws.
     */
    private static Method method(Class<?> owner, String name, Class<?>... arguments)
            throws NoSuchMethodException {
        Method method = owner.getDeclaredMethod(name, arguments);
        method.setAccessible(true);
        return method;
    }

    /**
     * Returns null for a missing member, and each caller checks for null before invoking.
     */
    private static Method methodIfPresent(Class<?> owner, String name, Class<?>... arguments) {
        try {
            return method(owner, name, arguments);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Field fieldIfPresent(Class<?> owner, String name) {
        try {
            return field(owner, name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    @FunctionalInterface
    private interface FoldEntranceRefresh {
        void update(Object coordinator) throws ReflectiveOperationException;
    }
}
