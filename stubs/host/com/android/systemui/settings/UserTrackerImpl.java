/* Stand-in for SystemUI's UserTrackerImpl, which exists only on the phone: the current user. */
package com.android.systemui.settings;

import android.os.Process;
import android.os.UserHandle;

public class UserTrackerImpl {
    public UserHandle getUserHandle() {
        return Process.myUserHandle();
    }
}
