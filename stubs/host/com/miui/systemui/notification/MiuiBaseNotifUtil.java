/*
 * Stand-in for SystemUI's MiuiBaseNotifUtil, which exists only on the phone: folding is suppressed
 * while suppressFold is set, and SystemUI's own notifications are the fold entrance.
 */
package com.miui.systemui.notification;

import android.service.notification.StatusBarNotification;

public final class MiuiBaseNotifUtil {
    public static boolean suppressFold;

    private MiuiBaseNotifUtil() {
    }

    public static boolean shouldSuppressFold() {
        return suppressFold;
    }

    public static boolean isFoldEntrance(StatusBarNotification sbn) {
        return "com.android.systemui".equals(sbn.getPackageName());
    }
}
