/*
 * Builds the bundles that CatalogResponder publishes. These cover four cases: installed apps with
 * their channel ids; the channels of one package; the keys of all channels at minimum importance;
 * and icon bitmaps for a batch of packages. Channel lists come from a Reader that is built fresh
 * for each read call and uses reflection. The apps and channels operations also report which of
 * the given observed keys still exist, plus the last-post time for each package they cover. The
 * loops over all installed packages or applications check the thread's interrupt flag, so a
 * cancelled task stops partway.
 */
package io.github.tordeno.NotyIsFolded.hook;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import io.github.tordeno.NotyIsFolded.bridge.Wire;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ChannelCatalog {
    private ChannelCatalog() {
    }

    /**
     * An unknown operation throws IllegalArgumentException. OBSERVED_CHANNELS and LAST_POSTS are
     * added only when non-empty, so a missing key means none. Reflection failures while building
     * the Reader propagate to the caller.
     */
    static Bundle read(Context context, String operation, String packageName, Set<String> observed, Map<String, Long> lastPosts) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        Reader reader = new Reader();
        Bundle dataBundle = new Bundle();
        ArrayList<String> observedEntries = new ArrayList<>();
        Bundle lastPostTimes = new Bundle();
        switch (operation) {
            case Wire.APPS -> dataBundle.putParcelableArrayList(
                    Wire.ENTRIES,
                    readApps(packageManager, reader, observed, lastPosts, observedEntries, lastPostTimes)
            );
            case Wire.CHANNELS -> dataBundle.putParcelableArrayList(
                    Wire.ENTRIES,
                    readChannels(packageManager, reader, packageName, observed, lastPosts, observedEntries, lastPostTimes)
            );
            case Wire.MINIMUM -> dataBundle.putStringArrayList(
                    Wire.ENTRIES,
                    readMinimum(packageManager, reader)
            );
            default -> throw new IllegalArgumentException(operation);
        }
        if (!observedEntries.isEmpty()) {
            dataBundle.putStringArrayList(Wire.OBSERVED_CHANNELS, observedEntries);
        }
        if (!lastPostTimes.isEmpty()) {
            dataBundle.putBundle(Wire.LAST_POSTS, lastPostTimes);
        }
        return dataBundle;
    }

    /**
     * Checks for interruption once per package and throws InterruptedException, which
     * CatalogResponder treats as a silent cancel. Packages without an ApplicationInfo are left out
     * of the list.
     */
    private static ArrayList<Bundle> readApps(
            PackageManager packageManager,
            Reader channelReader,
            Set<String> observedKeys,
            Map<String, Long> lastPostTimes,
            ArrayList<String> observedFound,
            Bundle lastPostsBundle
    ) throws ReflectiveOperationException, InterruptedException {
        ArrayList<Bundle> apps = new ArrayList<>();
        for (PackageInfo pkg : packageManager.getInstalledPackages(0)) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            ApplicationInfo app = pkg.applicationInfo;
            if (app == null) {
                continue;
            }
            Bundle appBundle = new Bundle();
            appBundle.putString(Wire.PACKAGE, app.packageName);
            appBundle.putString(Wire.NAME, app.loadLabel(packageManager).toString());
            ArrayList<String> channelIds = new ArrayList<>();
            // The app's uid is passed as the int argument of Reader.channels. Matching observed
            // keys are appended to observedFound as they are found.
            for (NotificationChannel channel : (List<NotificationChannel>) channelReader.channels(app.packageName, app.uid)) {
                channelIds.add(channel.getId());
                String key = key(app.packageName, channel);
                if (observedKeys.contains(key)) {
                    observedFound.add(key);
                }
            }
            appBundle.putStringArrayList(Wire.REGISTERED_CHANNELS, channelIds);
            // True for both preinstalled system apps and updated system apps.
            appBundle.putBoolean(Wire.SYSTEM_APP, (app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);
            appBundle.putLong(Wire.FIRST_INSTALL, pkg.firstInstallTime);
            appBundle.putLong(Wire.LAST_UPDATE, pkg.lastUpdateTime);
            addLastPost(lastPostTimes, lastPostsBundle, app.packageName);
            apps.add(appBundle);
        }
        return apps;
    }

    /**
     * Looks up the uid of the single package. An unknown package throws NameNotFoundException,
     * which CatalogResponder reports as an error bundle. This loop has no interrupt check.
     */
    private static ArrayList<Bundle> readChannels(
            PackageManager packageManager,
            Reader channelReader,
            String packageName,
            Set<String> observedKeys,
            Map<String, Long> lastPostTimes,
            ArrayList<String> observedFound,
            Bundle lastPostsBundle
    ) throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        ArrayList<Bundle> channels = new ArrayList<>();
        for (NotificationChannel channel : (List<NotificationChannel>) channelReader.channels(packageName, packageManager.getPackageUid(packageName, 0))) {
            Bundle channelBundle = new Bundle();
            channelBundle.putString(Wire.ID, channel.getId());
            CharSequence name = channel.getName();
            // A channel with a null or empty name falls back to its id; for example, channel
            // "alerts" with no name is listed as "alerts".
            channelBundle.putString(Wire.NAME, name == null || name.length() == 0 ? channel.getId() : name.toString());
            channelBundle.putInt(Wire.IMPORTANCE, channel.getImportance());
            String key = key(packageName, channel);
            channelBundle.putString(Wire.KEY, key);
            if (observedKeys.contains(key)) {
                observedFound.add(key);
            }
            channels.add(channelBundle);
        }
        // The package's last-post time is added even when it has no channels.
        addLastPost(lastPostTimes, lastPostsBundle, packageName);
        return channels;
    }

    /**
     * Walks getInstalledApplications and keeps only channels whose importance equals
     * IMPORTANCE_MIN exactly; for example, IMPORTANCE_LOW channels are not included.
     */
    private static ArrayList<String> readMinimum(
            PackageManager packageManager,
            Reader channelReader
    ) throws ReflectiveOperationException, InterruptedException {
        ArrayList<String> result = new ArrayList<>();
        for (ApplicationInfo app : packageManager.getInstalledApplications(0)) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            for (NotificationChannel channel : (List<NotificationChannel>) channelReader.channels(app.packageName, app.uid)) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_MIN) {
                    result.add(key(app.packageName, channel));
                }
            }
        }
        return result;
    }

    /**
     * Packages with no recorded time are left out, so the bundle holds only known times, keyed by
     * package name.
     */
    private static void addLastPost(Map<String, Long> lastPostTimes, Bundle lastPostsBundle, String packageName) {
        Long value = lastPostTimes.get(packageName);
        if (value != null) {
            lastPostsBundle.putLong(packageName, value);
        }
    }

    /**
     * The requested size is capped at the launcher's large icon size when ActivityManager is
     * available; for example, a request for 512 with a launcher size of 192 draws 192×192. Every
     * package processed gets an entry, in order. A zero or negative size, an app with no icon
     * resource, a missing package or any RuntimeException leaves the entry with just the package
     * name. Interruption ends the loop early and returns the entries built so far.
     */
    static Bundle icons(Context context, List<String> packageNames, int size) {
        PackageManager packageManager = context.getPackageManager();
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        if (activityManager != null) {
            size = Math.min(size, activityManager.getLauncherLargeIconSize());
        }
        ArrayList<Bundle> entries = new ArrayList<>();
        for (String packageName : packageNames) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            Bundle entry = new Bundle();
            entry.putString(Wire.PACKAGE, packageName);
            try {
                ApplicationInfo app = packageManager.getApplicationInfo(packageName, 0);
                if (size > 0 && app.icon != 0) {
                    Drawable drawable = app.loadIcon(packageManager);
                    // The drawable is rendered into a new size×size ARGB_8888 bitmap. If asShared
                    // returns a different bitmap, the original is recycled and only the shared one
                    // is stored.
                    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    try {
                        drawable.setBounds(0, 0, size, size);
                        drawable.draw(new Canvas(bitmap));
                        Bitmap sharedBitmap = bitmap.asShared();
                        if (sharedBitmap != bitmap) {
                            bitmap.recycle();
                        }
                        entry.putParcelable(Wire.ICON, sharedBitmap);
                    } catch (RuntimeException exception) {
                        // isRecycled guards against recycling twice when the failure comes after
                        // the original was already recycled. The rethrown exception is then
                        // swallowed by the outer catch.
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        throw exception;
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            } catch (RuntimeException ignored) {
            }
            entries.add(entry);
        }
        Bundle result = new Bundle();
        result.putParcelableArrayList(Wire.ENTRIES, entries);
        return result;
    }

    /**
     * Keys always use user 0, matching the form produced by Wire.channelKey.
     */
    private static String key(String packageName, NotificationChannel channel) {
        return Wire.channelKey(0, packageName, channel.getId());
    }

    // Reads notification channels through the hidden INotificationManager binder
    private static final class Reader {
        /**
         * Method handles are resolved once per Reader and reused for every package.
         */
        private final Object service;
        private final Method getChannels;
        private final Method getList;

        /**
         * getService is static, so it is invoked with a null receiver. getList is looked up on the
         * return type of getNotificationChannelsForPackage. Any failed lookup throws a
         * ReflectiveOperationException.
         */
        Reader() throws ReflectiveOperationException {
            Method getter = NotificationManager.class.getDeclaredMethod("getService");
            getter.setAccessible(true);
            service = getter.invoke(null);
            Class<?> notificationManagerClass = Class.forName("android.app.INotificationManager");
            getChannels = notificationManagerClass.getMethod("getNotificationChannelsForPackage", String.class, int.class, boolean.class);
            getList = getChannels.getReturnType().getMethod("getList");
        }

        /**
         * Passes false as the third argument. A null result, or a null inner list, becomes an
         * empty list, so callers can always iterate.
         */
        List<?> channels(String packageName, int uid) throws ReflectiveOperationException {
            Object parcelable = getChannels.invoke(service, packageName, uid, false);
            if (parcelable == null) {
                return List.of();
            }
            List<?> channels = (List<?>) getList.invoke(parcelable);
            return channels == null ? List.of() : channels;
        }
    }
}
