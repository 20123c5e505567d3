/* Stand-in for SystemUI's NotificationEntry, which exists only on the phone: one notification in the pipeline. */
package com.android.systemui.statusbar.notification.collection;

import android.service.notification.StatusBarNotification;

public class NotificationEntry {
    public StatusBarNotification mSbn;

    public NotificationEntry(StatusBarNotification sbn) {
        mSbn = sbn;
    }
}
