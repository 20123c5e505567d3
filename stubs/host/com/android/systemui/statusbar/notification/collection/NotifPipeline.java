/* Stand-in for SystemUI's NotifPipeline, which exists only on the phone: the entries now shown. */
package com.android.systemui.statusbar.notification.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NotifPipeline {
    final List<NotificationEntry> entries = new ArrayList<>();

    public Collection<NotificationEntry> getAllNotifs() {
        return List.copyOf(entries);
    }
}
