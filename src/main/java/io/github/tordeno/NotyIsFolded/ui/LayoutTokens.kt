/*
 * Holds the shared dp sizes for page padding, content padding, spacing, app icons and the about
 * logo.
 */
package io.github.tordeno.NotyIsFolded.ui

import androidx.compose.ui.unit.dp

object LayoutTokens {
    val pageHorizontalPadding = 12.dp
    val pageBottomPadding = 16.dp
    val contentPadding = 16.dp
    val spacing = 8.dp
    val appIconSize = 40.dp
    val aboutLogoSize = 48.dp
}
