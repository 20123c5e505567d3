/* Stand-in for SystemUI's ExpandedNotification, which exists only on the phone: a posted notification with its fold flag. */
package com.android.systemui.statusbar.notification;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

public class ExpandedNotification extends StatusBarNotification {
    public boolean mIsFold;

    public ExpandedNotification(String packageName, int uid, int id, Notification notification, long postTime) {
        super(packageName, packageName, id, null, uid, 0, notification, Process.myUserHandle(), null, postTime);
    }
}
