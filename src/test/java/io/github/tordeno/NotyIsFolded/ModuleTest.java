/*
 * Tests the module as loaded into SystemUiHost's SystemUI under Robolectric; JUnit builds a fresh
 * host for each test, which installs sample apps, loads the module and posts notifications into
 * the host's NotifCollection. Settings reach the module as keys written to the fold_settings
 * remote preferences. SystemUiHost.idle or until then runs the main looper so the module can
 * react. The tests check four things: the fold flag of a posted notification, the reasons the
 * coordinator recorded, the static hook list across a hot reload, and the replies that
 * ResultProvider's Companion receiver catches.
 */
package io.github.tordeno.NotyIsFolded;

import static io.github.tordeno.NotyIsFolded.SystemUiHost.channel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.android.systemui.statusbar.notification.ExpandedNotification;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModule;
import io.github.tordeno.NotyIsFolded.bridge.ResultProvider;
import io.github.tordeno.NotyIsFolded.bridge.Wire;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    private final SystemUiHost host = new SystemUiHost();

    /**
     * Writes the rules key, then idles the main looper so the module has acted on it before the
     * caller asserts.
     */
    private void rules(String json) {
        host.module.getRemotePreferences("fold_settings").edit().putString("rules", json).commit();
        SystemUiHost.idle();
    }

    @Test
    public void installsOnlyForFirstSystemUiPackage() throws Exception {
        // com.android.systemui comes second, so XposedFramework.load marks it as not the first
        // package. The test expects the module to leave it alone: SystemUI's own fold of true
        // stays, and no invalidation is recorded. The coordinator is attached by hand because
        // startSystemUi is not called.
        XposedFramework.load(getClass().getClassLoader(), "com.android.phone", "com.android.systemui");
        host.coordinator.attach(host.collection.pipeline);
        ExpandedNotification sbn = host.post("com.example.chat", "messages", true);
        assertTrue(sbn.mIsFold);
        assertTrue(host.coordinator.invalidations.isEmpty());
    }

    @Test
    public void foldRulesOverrideSystemUntilSystemRuleReturns() throws Exception {
        host.installApp("com.example.chat", "Chat", false, channel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH));
        host.startSystemUi();
        ExpandedNotification sbn = host.post("com.example.chat", "messages", false);
        String key = io.github.tordeno.NotyIsFolded.bridge.Wire.channelKey(0, "com.example.chat", "messages");
        rules(io.github.tordeno.NotyIsFolded.bridge.Wire.writeRules(java.util.Map.of(key,
                io.github.tordeno.NotyIsFolded.bridge.Wire.Rule.FOLD)));
        // The FOLD rule wins over the false that SystemUI gave at post, and the module's reason is
        // the first one recorded.
        assertTrue(sbn.mIsFold);
        assertTrue(host.coordinator.foldEntranceController.entranceShown);
        assertEquals("NotyIsFolded", host.coordinator.invalidations.get(0));
        // Once the rule is gone, the flag falls back to SystemUI's own false.
        rules("{}");
        assertFalse(sbn.mIsFold);
    }

    private List<Bundle> replies() {
        List<Bundle> replies = new ArrayList<>();
        // The receiver is a Kotlin function type, so the Java lambda must return Unit. Each reply
        // bundle is appended in arrival order.
        ResultProvider.Companion.setReceiver((method, data) -> {
            replies.add(data);
            return kotlin.Unit.INSTANCE;
        });
        return replies;
    }

    @Test
    public void hotReloadRestoresFoldStateAndReusesHookHandles() throws Exception {
        host.installApp("com.example.chat", "Chat", false, channel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH));
        host.startSystemUi();
        ExpandedNotification sbn = host.post("com.example.chat", "messages", false);
        rules(Wire.writeRules(Map.of(Wire.channelKey(0, "com.example.chat", "messages"), Wire.Rule.FOLD)));
        // Copies the static hook list before the reload, so the later equality shows that the new
        // instance neither added nor dropped hooks.
        List<?> handles = List.copyOf((List<?>) ReflectionHelpers.getStaticField(XposedModule.class, "HOOKS"));
        XposedModule old = host.module;
        host.module = XposedFramework.hotReload(old);
        // hotReload returns the old instance when it refuses to retire, so a different object
        // shows the handover ran.
        assertNotSame(old, host.module);
        assertEquals(handles, ReflectionHelpers.getStaticField(XposedModule.class, "HOOKS"));
        // host.module now holds the new instance, so this write goes through it; unfolding shows
        // it took over the fold state that the old instance set.
        rules("{}");
        assertFalse(sbn.mIsFold);
    }

    @Test
    public void catalogRepliesReachTheProviderAndBadRequestsGiveErrors() throws Exception {
        // IMPORTANCE_MIN makes messages the channel that the minimum request should list.
        host.installApp("com.example.chat", "Chat", false, channel("messages", "Messages", NotificationManager.IMPORTANCE_MIN));
        host.startSystemUi();
        List<Bundle> replies = replies();
        host.module.getRemotePreferences("fold_settings").edit()
                .putString("request", "{\"id\":\"1\",\"op\":\"minimum\"}").commit();
        SystemUiHost.until(() -> !replies.isEmpty());
        assertEquals(List.of(io.github.tordeno.NotyIsFolded.bridge.Wire.channelKey(0, "com.example.chat", "messages")),
                replies.get(0).getStringArrayList("entries"));
        host.module.getRemotePreferences("fold_settings").edit()
                .putString("request", "{\"id\":\"2\",\"op\":\"nope\"}").commit();
        // An unknown op still gets a reply, with the exception's simple class name under error.
        SystemUiHost.until(() -> replies.size() > 1);
        assertEquals("IllegalArgumentException", replies.get(1).getString("error"));
    }

    @Test
    public void iconRequestsReturnBitmapsOfTheAskedSize() throws Exception {
        // The icon is a ColorDrawable, which has no intrinsic size, so a width of 48 can only come
        // from icon_size.
        host.installApp("com.example.chat", "Chat", false);
        host.startSystemUi();
        List<Bundle> replies = replies();
        host.module.getRemotePreferences("fold_settings").edit().putString("icon_request",
                "{\"id\":\"i\",\"entries\":[\"com.example.chat\"],\"icon_size\":48}").commit();
        SystemUiHost.until(() -> !replies.isEmpty());
        Bundle entry = replies.get(0).getParcelableArrayList("entries", Bundle.class).get(0);
        assertEquals(48, entry.getParcelable("icon", Bitmap.class).getWidth());
    }

    @Test
    public void providerRefusesOtherCallers() {
        // Built apart from SystemUiHost, this provider never had its calling package set to
        // com.android.systemui, so the call is refused.
        ResultProvider provider = org.robolectric.Robolectric.setupContentProvider(ResultProvider.class);
        assertThrows(SecurityException.class, () -> provider.call("result", null, new Bundle()));
    }
}
