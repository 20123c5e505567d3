/* Stand-in for SystemUI's NotificationUtil, which exists only on the phone; setFold runs through the libxposed stand-in's hooks. */
package com.android.systemui.statusbar.notification.utils;

import com.android.systemui.statusbar.notification.ExpandedNotification;
import com.android.systemui.statusbar.notification.collection.NotificationEntry;

import io.github.libxposed.api.XposedModule;

public final class NotificationUtil {
    private NotificationUtil() {
    }

    public static void setFold(NotificationEntry entry, boolean fold) {
        XposedModule.call(NotificationUtil.class, "setFold", null, new Object[] {entry, fold}, args -> {
            ((ExpandedNotification) ((NotificationEntry) args[0]).mSbn).mIsFold = (boolean) args[1];
            return null;
        });
    }
}
