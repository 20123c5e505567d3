/* Stand-in for SystemUI's FoldNotifManagerImpl, which exists only on the phone: whether the folded list is open. */
package com.android.systemui.statusbar.notification.history;

public class FoldNotifManagerImpl {
    public boolean isShowingFold;

    public void setShowingFold(boolean showing) {
        isShowingFold = showing;
    }
}
