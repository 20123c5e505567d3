/*
 * Holds the shared dp sizes for page padding, content padding, spacing, app icons and the about
 * logo.
 */
package io.github.tordeno.NotyIsFolded.ui

import androidx.compose.ui.unit.dp

object LayoutTokens {
    val PageHorizontalPadding = 12.dp
    val PageBottomPadding = 16.dp
    val ContentPadding = 16.dp
    val Spacing = 8.dp
    val AppIconSize = 40.dp
    val AboutLogoSize = 48.dp
}
