/*
 * Stand-in for SystemUI's NotifCollection, which exists only on the phone. post queues a
 * notification with the fold state that SystemUI's own classifier gave it; dispatchEvents, run
 * through the libxposed stand-in's hooks, adds or updates the entries and sets their fold state.
 */
package com.android.systemui.statusbar.notification.collection;

import com.android.systemui.statusbar.notification.ExpandedNotification;
import com.android.systemui.statusbar.notification.utils.NotificationUtil;

import io.github.libxposed.api.XposedModule;

import java.util.LinkedHashMap;
import java.util.Map;

public class NotifCollection {
    public final NotifPipeline pipeline = new NotifPipeline();
    private final Map<ExpandedNotification, Boolean> pending = new LinkedHashMap<>();

    public void post(ExpandedNotification sbn, boolean fold) {
        pending.put(sbn, fold);
    }

    public void dispatchEvents() {
        XposedModule.call(NotifCollection.class, "dispatchEvents", this, new Object[0], args -> {
            pending.forEach((sbn, fold) -> {
                NotificationEntry entry = pipeline.entries.stream()
                        .filter(e -> e.mSbn.getKey().equals(sbn.getKey())).findFirst().orElse(null);
                if (entry == null) {
                    entry = new NotificationEntry(sbn);
                    pipeline.entries.add(entry);
                }
                entry.mSbn = sbn;
                NotificationUtil.setFold(entry, fold);
            });
            pending.clear();
            return null;
        });
    }
}
