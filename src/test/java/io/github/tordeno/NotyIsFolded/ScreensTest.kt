/*
 * Tests MainActivity's Compose screens under Robolectric against the SystemUI that SystemUiHost
 * runs with the module loaded. Helpers install apps, write rules and bind the service, then find
 * nodes by text, by menu path or inside a dialog. Other helpers answer document pickers through
 * the activity's shadow. Each test acts through the UI and checks one of three things: what it
 * saved in the fold_settings remote preferences, which package rows it lists, or which activity or
 * locale it set. Waits go through compose.waitUntil or the host's looper helpers, because the
 * module's answers arrive on the main looper.
 */
package io.github.tordeno.NotyIsFolded

import android.app.Activity
import android.app.LocaleManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import io.github.tordeno.NotyIsFolded.SystemUiHost.channel
import io.github.tordeno.NotyIsFolded.bridge.Wire
import io.github.tordeno.NotyIsFolded.ui.MainActivity
import io.github.tordeno.NotyIsFolded.ui.SettingsModel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * No activity is given to the rule, so it works on whatever ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val host = SystemUiHost()
    private val chatMessages = Wire.channelKey(0, "com.example.chat", "messages")

    /**
     * Three apps give four channels of distinct importance, and updater is flagged as a system
     * app. installApp numbers apps in order, so the firstInstallTime values are 1000, 2000 and
     * 3000 for chat, weather and updater. Rules are written before the service is bound and the
     * activity launched. The call returns once a Chat row shows.
     */
    private fun launchConnected(rules: Map<String, Wire.Rule> = emptyMap()): ActivityScenario<MainActivity> {
        host.installApp("com.example.chat", "Chat", false,
            channel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH),
            channel("offers", "Offers", NotificationManager.IMPORTANCE_MIN))
        host.installApp("com.example.weather", "Weather", false,
            channel("daily", "Daily forecast", NotificationManager.IMPORTANCE_DEFAULT))
        host.installApp("com.example.updater", "System updater", true,
            channel("updates", "Updates", NotificationManager.IMPORTANCE_LOW))
        host.startSystemUi()
        // Only weather gets a posted notification, one that SystemUI itself does not fold.
        host.post("com.example.weather", "daily", false)
        remote().edit().putString("rules", Wire.writeRules(rules)).commit()
        host.bindService()
        return ActivityScenario.launch(MainActivity::class.java).also { shown("Chat") }
    }

    private fun remote() = host.module.getRemotePreferences("fold_settings")

    private fun savedRules() = Wire.readRules(remote().getString("rules", null))

    /**
     * Passes once the text of any node contains text, and fails after ten seconds.
     */
    private fun shown(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for the notice and taps it away, so that it covers nothing after. */
    private fun notice(text: String) {
        shown(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Gives the package names of the rows now in the semantics tree, in tree order, taking from
     * each node the first text fragment that starts with com.example.
     */
    private fun listed() = compose.onAllNodes(hasText("com.example.", substring = true)).fetchSemanticsNodes()
        .map { node -> node.config[SemanticsProperties.Text].first { it.startsWith("com.example.") }.text }

    /**
     * Opens the overflow menu, then taps each label in turn, to follow a submenu path.
     */
    private fun menu(vararg path: String) {
        compose.onNodeWithContentDescription("More options").performClick()
        path.forEach { compose.onNodeWithText(it).performClick() }
    }

    /**
     * Only a clickable node inside a dialog matches, so a screen row with the same text, such as
     * Export backup, is not tapped.
     */
    private fun dialogButton(text: String) =
        compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    /**
     * Scrolls the one scrollable node until a row with that text is reached.
     */
    private fun openSettingsAt(row: String) {
        menu("Settings")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(row))
    }

    /** Answers the document picker that the app has just started with a stream of the test's own. */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) = scenario.onActivity {
        // nextStartedActivityForResult takes the latest request off the shadow's queue, so each
        // pick answers the picker the previous tap started.
        val shadow = shadowOf(it)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun notConnectedShowsMessageAndAboutShowsVersion() {
        // No service is bound, so the screen asks the user to enable the module.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Enable", substring = true, ignoreCase = true).assertExists()
            openSettingsAt("About")
            compose.onNodeWithText("About").performClick()
            compose.onNodeWithText("0.1.12", substring = true).assertExists()
            compose.onNodeWithText("License").performClick()
            it.onActivity { about ->
                assertEquals("https://www.gnu.org/licenses/gpl-3.0.html", shadowOf(about).nextStartedActivity.dataString)
            }
        }
    }

    @Test
    fun unansweredRequestTimesOutWithErrorText() {
        // A service is bound but SystemUI is never started, so nothing answers. The next idle
        // moves the looper clock 13 seconds, past the app's request timeout.
        host.bindService()
        ActivityScenario.launch(MainActivity::class.java).use {
            ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS)
            shown("SystemUI did not answer in time")
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "h640dp")
    fun homeSearchesFiltersSortsAndRefreshes() {
        launchConnected(mapOf(chatMessages to Wire.Rule.FOLD)).use { scenario ->
            lateinit var model: SettingsModel
            scenario.onActivity { model = ViewModelProvider(it)[SettingsModel::class.java] }
            compose.waitUntil(10_000) { listed().all { model.icon(it) != null } }
            compose.onNodeWithText("Configured apps").assertExists()
            // Counts the single FOLD rule passed in.
            compose.onNodeWithText("1 configured channel").assertExists()
            host.installApp("com.example.notes", "Notes", false)
            // Notes is installed after launch. The test expects pausing and then resuming the
            // activity to bring it into the list.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            shown("Notes")
            compose.onNode(hasSetTextAction()).performClick().performTextInput("wea")
            compose.waitForIdle()
            assertEquals(listOf("com.example.weather"), listed())
            compose.onNodeWithText("Cancel").performClick()
            compose.onNodeWithContentDescription("Turn on the filter").performClick()
            assertEquals(listOf("com.example.weather"), listed())
            compose.onNodeWithContentDescription("Turn off the filter").performClick()
            menu("Sort by", "Install time")
            // Chat stays on top as the configured app, and the rest are newest first by
            // firstInstallTime: notes 4000, updater 3000, weather 2000.
            assertEquals(listOf("com.example.chat", "com.example.notes", "com.example.updater", "com.example.weather"), listed())
            menu("Direction", "Ascending")
            // Ascending reverses only the rows below chat: weather 2000, updater 3000, notes 4000.
            assertEquals(listOf("com.example.chat", "com.example.weather", "com.example.updater", "com.example.notes"), listed())
            menu("App source", "System apps")
            // Only updater was installed with FLAG_SYSTEM.
            assertEquals(listOf("com.example.updater"), listed())
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun channelRuleIsSavedAndAppResetClearsIt() {
        launchConnected().use {
            compose.onNodeWithText("Chat").performClick()
            shown("Messages")
            compose.onNodeWithText("Messages").performClick()
            compose.onNodeWithText("Fold").performClick()
            compose.waitForIdle()
            // Tapping Fold on chat's Messages saves one channel rule, keyed for user 0.
            assertEquals(mapOf(chatMessages to Wire.Rule.FOLD), savedRules())
            compose.onNodeWithContentDescription("Reset channels").performClick()
            shown("Reset the channels of Chat?")
            // The confirm button shows its text: inside its rounded corners, some pixel stands out
            // from the button's own colour.
            val button = compose.onNode(hasText("Reset") and hasAnyAncestor(isDialog())).fetchSemanticsNode().boundsInWindow
            // Shrinks each side by a third of the height; for example, a 48 px tall button loses
            // 16 px on every side, which keeps the scan clear of the rounded corners.
            val confirm = button.deflate(button.height / 3)
            val window = ShadowDialog.getLatestDialog().window!!.decorView
            val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
            // The pixel two rows below the top edge at the centre is taken as the button's fill,
            // above any text.
            val fill = shot.getPixel(button.center.x.toInt(), button.top.toInt() + 2)
            // 4.5 is the WCAG contrast ratio for normal text, as calculateContrast computes it
            // from the two colours.
            assertTrue((confirm.left.toInt() until confirm.right.toInt()).any { x ->
                (confirm.top.toInt() until confirm.bottom.toInt()).any { y -> ColorUtils.calculateContrast(shot.getPixel(x, y), fill) >= 4.5 }
            })
            dialogButton("Reset")
            notice("Channel rules reset")
            assertEquals(emptyMap<String, Wire.Rule>(), savedRules())
        }
    }

    @Test
    fun settingsChangeAppearanceLanguageFoldMinimumAndResetAll() {
        launchConnected().use { scenario ->
            menu("Settings")
            compose.onNodeWithText("Theme").performClick()
            compose.onNodeWithText("Dark").performClick()
            compose.onNodeWithText("Dark").assertExists()
            compose.onNode(hasText("Wallpaper colours")).performClick().assertIsOn()
            // Of the four channels, only chat offers has IMPORTANCE_MIN, and it is the one rule
            // expected after this Fold.
            compose.onNodeWithText("Fold").performClick()
            notice("1 channel folded")
            assertEquals(mapOf(Wire.channelKey(0, "com.example.chat", "offers") to Wire.Rule.FOLD), savedRules())
            compose.onNode(hasText("Reset") and hasClickAction()).performScrollTo().performClick()
            dialogButton("Reset")
            notice("Channel rules reset")
            assertEquals(emptyMap<String, Wire.Rule>(), savedRules())
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Language"))
            compose.onNodeWithText("Language").performClick()
            compose.onNodeWithText("Polski").performScrollTo().performClick()
            scenario.onActivity {
                // Choosing Polski sets the application locales through LocaleManager, which read
                // back as the tag pl.
                assertEquals("pl", it.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
            }
        }
    }

    @Test
    fun backupExportsImportsWithChecksumPreviewAndRestores() {
        // Starting from an UNFOLD rule gives the export a rule to carry, and gives the tamper step
        // below a word to change.
        launchConnected(mapOf(chatMessages to Wire.Rule.UNFOLD)).use { scenario ->
            val resolver = shadowOf(host.app.contentResolver)
            // Two exports are made: signed keeps the checksum option as the dialog opens, and
            // plain turns Include checksum off once.
            val files = listOf("signed", "plain").associateWith { ByteArrayOutputStream() }
            openSettingsAt("Export backup")
            files.forEach { (name, file) ->
                val uri = Uri.parse("content://files/$name")
                resolver.registerOutputStream(uri, file)
                compose.onNodeWithText("Export backup").performClick()
                if (name == "plain") compose.onNode(hasText("Include checksum")).performClick()
                dialogButton("Export backup")
                pick(scenario, uri)
                // Bytes are written only after the pick, so the wait lasts until they reach the
                // registered stream.
                compose.waitUntil(10_000) { file.size() > 0 }
                notice("Backup exported")
            }
            val signed = files.getValue("signed").toString()
            // The third entry replaces UNFOLD with FOLD in the signed file, which changes the
            // rules while the stored checksum stays the same.
            val imports = mapOf(
                "The checksum matches." to signed,
                "This backup has no checksum." to files.getValue("plain").toString(),
                "The checksum does not match" to signed.replace("UNFOLD", "FOLD"),
            )
            imports.forEach { (summary, content) ->
                val uri = Uri.parse("content://files/${summary.length}")
                resolver.registerInputStream(uri, ByteArrayInputStream(content.toByteArray()))
                compose.onNodeWithText("Import backup").performClick()
                pick(scenario, uri)
                shown(summary)
                // Cancel leaves the preview without restoring anything.
                dialogButton("Cancel")
            }
            // The rules are cleared first, so the restore must bring the UNFOLD rule back by
            // itself.
            remote().edit().putString("rules", "{}").commit()
            resolver.registerInputStream(Uri.parse("content://files/again"), ByteArrayInputStream(signed.toByteArray()))
            compose.onNodeWithText("Import backup").performClick()
            pick(scenario, Uri.parse("content://files/again"))
            shown("The checksum matches.")
            dialogButton("Restore")
            notice("Backup restored")
            assertEquals(mapOf(chatMessages to Wire.Rule.UNFOLD), savedRules())
            // An empty JSON object is expected to be rejected as a backup.
            resolver.registerInputStream(Uri.parse("content://files/bad"), ByteArrayInputStream("{}".toByteArray()))
            compose.onNodeWithText("Import backup").performClick()
            pick(scenario, Uri.parse("content://files/bad"))
            notice("This file is not a valid backup")
        }
    }

    @Test
    fun restartIsAnsweredAndTheNewSessionIsSeen() {
        launchConnected().use {
            menu("Restart SystemUI")
            // The menu asks the module to end SystemUI's process. restartWhenKilled waits for
            // that, retires the old module runtime and starts SystemUI again.
            host.restartWhenKilled()
            // The notice is expected only after the app sees the session of the restarted
            // SystemUI.
            SystemUiHost.until { compose.onAllNodes(hasText("SystemUI restarted")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
