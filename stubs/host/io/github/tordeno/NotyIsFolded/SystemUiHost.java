/*
 * Stand-in for the phone around the app under Robolectric: the notification service's channel
 * store for other packages, installed sample apps, and a SystemUI process with its coordinator and
 * notification collection, into which the libxposed stand-in loads the module. SystemUI's calls to
 * the app's ResultProvider arrive as com.android.systemui.
 */
package io.github.tordeno.NotyIsFolded;

import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.graphics.Color;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import androidx.test.core.app.ApplicationProvider;

import com.android.systemui.statusbar.notification.ExpandedNotification;
import com.android.systemui.statusbar.notification.collection.NotifCollection;
import com.android.systemui.statusbar.notification.collection.coordinator.FoldCoordinator;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;
import io.github.tordeno.NotyIsFolded.bridge.ResultProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

public final class SystemUiHost {
    private static final Map<String, List<NotificationChannel>> CHANNELS = new ConcurrentHashMap<>();

    public final Application app = ApplicationProvider.getApplicationContext();
    public final NotifCollection collection = new NotifCollection();
    public final FoldCoordinator coordinator = new FoldCoordinator(app);
    public final ResultProvider provider;
    public XposedModule module;
    private int apps;
    private int posts;

    public SystemUiHost() {
        CHANNELS.clear();
        XposedServiceHelper.died();
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
                INotificationManager.class.getClassLoader(), new Class<?>[] {INotificationManager.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "createNotificationChannelsForPackage" -> {
                        CHANNELS.computeIfAbsent((String) args[0], key -> new ArrayList<>())
                                .addAll(((ParceledListSlice<NotificationChannel>) args[2]).getList());
                        yield null;
                    }
                    case "getNotificationChannelsForPackage" ->
                            new ParceledListSlice<>(CHANNELS.getOrDefault((String) args[0], List.of()));
                    default -> method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == int.class ? 0 : null;
                }));
        provider = Robolectric.setupContentProvider(ResultProvider.class, "io.github.tordeno.NotyIsFolded.results");
        Shadows.shadowOf(provider).setCallingPackage("com.android.systemui");
        ShadowContentResolver.registerProviderInternal("io.github.tordeno.NotyIsFolded.results", new ContentProvider() {
            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                // SystemUI runs in another process on a phone, so the provider gets a copy, never
                // the Bitmap objects that SystemUI recycles after the call.
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeBundle(extras);
                    parcel.setDataPosition(0);
                    return provider.call(method, arg, parcel.readBundle(getClass().getClassLoader()));
                } finally {
                    parcel.recycle();
                }
            }

            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public String getType(Uri uri) { return null; }
        });
    }

    public static NotificationChannel channel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /** Installs a package whose icon is a solid colour and whose channels the notification service holds. */
    public int installApp(String packageName, String label, boolean system, NotificationChannel... channels)
            throws Exception {
        int uid = 10_100 + apps++;
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        app.uid = uid;
        app.icon = 0x7f0a0001;
        app.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        info.firstInstallTime = 1_000L * apps;
        info.lastUpdateTime = 5_000L - 1_000L * apps;
        Shadows.shadowOf(this.app.getPackageManager()).installPackage(info);
        Shadows.shadowOf(this.app.getPackageManager())
                .addDrawableResolution(packageName, app.icon, new ColorDrawable(Color.rgb(40 * apps, 120, 200)));
        NotificationManager.getService().createNotificationChannelsForPackage(packageName, uid,
                new ParceledListSlice<>(List.of(channels)));
        return uid;
    }

    /** Starts SystemUI: the framework loads the module for com.android.systemui, then the coordinator attaches. */
    public void startSystemUi() throws Exception {
        module = XposedFramework.load(getClass().getClassLoader(), "com.android.systemui");
        coordinator.attach(collection.pipeline);
        idle();
    }

    /** Posts a notification that SystemUI itself folds or not, and dispatches it. */
    public ExpandedNotification post(String packageName, String channel, boolean systemFold) {
        Notification notification = new Notification.Builder(app, channel).setContentTitle(channel).build();
        ExpandedNotification sbn = new ExpandedNotification(packageName, 10_100, ++posts, notification, 100L * posts);
        collection.post(sbn, systemFold);
        collection.dispatchEvents();
        idle();
        return sbn;
    }

    /**
     * Waits for the module to kill SystemUI's process. A killed process answers nothing more, so
     * the old runtime stops as it would, and SystemUI starts again with the module loaded anew.
     */
    public void restartWhenKilled() throws Exception {
        until(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(module, "runtime"), "retire");
        startSystemUi();
    }

    public void bindService() {
        XposedServiceHelper.bind(new XposedService(app));
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, 16 ms of its clock at a time, until done holds; gives up after five seconds. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting");
            }
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
    }
}
