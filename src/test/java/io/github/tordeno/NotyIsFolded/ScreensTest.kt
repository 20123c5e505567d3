package io.github.tordeno.NotyIsFolded

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import io.github.tordeno.NotyIsFolded.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun notConnectedShowsMessageAndAboutShowsVersion() {
        SystemUiHost()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Enable", substring = true, ignoreCase = true).assertExists()
            compose.onNodeWithContentDescription("Options", substring = true, ignoreCase = true).performClick()
            compose.onNodeWithText("Settings").performClick()
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("About"))
            compose.onNodeWithText("About").performClick()
            compose.onNodeWithText("0.1.12", substring = true).assertExists()
        }
    }
}
