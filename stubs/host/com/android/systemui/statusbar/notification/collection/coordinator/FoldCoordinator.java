/*
 * Stand-in for SystemUI's FoldCoordinator, which exists only on the phone. attach runs through the
 * libxposed stand-in's hooks; invalidateListWithFold records each reason; shouldShow is true while
 * any entry is folded.
 */
package com.android.systemui.statusbar.notification.collection.coordinator;

import android.content.Context;

import com.android.systemui.settings.UserTrackerImpl;
import com.android.systemui.statusbar.notification.ExpandedNotification;
import com.android.systemui.statusbar.notification.collection.NotifPipeline;
import com.android.systemui.statusbar.notification.history.FoldNotifManagerImpl;

import io.github.libxposed.api.XposedModule;

import java.util.ArrayList;
import java.util.List;

public class FoldCoordinator {
    public final Context context;
    public final FoldNotifManagerImpl foldManager = new FoldNotifManagerImpl();
    public final FoldEntranceController foldEntranceController = new FoldEntranceController();
    public final UserTrackerImpl userTracker = new UserTrackerImpl();
    public final List<String> invalidations = new ArrayList<>();
    private NotifPipeline pipeline;

    public FoldCoordinator(Context context) {
        this.context = context;
    }

    public void attach(NotifPipeline notifPipeline) {
        XposedModule.call(FoldCoordinator.class, "attach", this, new Object[] {notifPipeline}, args -> {
            pipeline = (NotifPipeline) args[0];
            return null;
        });
    }

    public void invalidateListWithFold(String reason) {
        invalidations.add(reason);
    }

    public boolean shouldShow() {
        return pipeline != null && pipeline.getAllNotifs().stream()
                .anyMatch(entry -> ((ExpandedNotification) entry.mSbn).mIsFold);
    }
}
