/* Stand-in for SystemUI's fold entrance controller, which exists only on the phone: whether the "more notifications" entrance shows. */
package com.android.systemui.statusbar.notification.collection.coordinator;

import android.os.UserHandle;

public class FoldEntranceController {
    public boolean entranceShown;

    public void checkFoldEntrance(boolean show, UserHandle user) {
        entranceShown = show;
    }
}
