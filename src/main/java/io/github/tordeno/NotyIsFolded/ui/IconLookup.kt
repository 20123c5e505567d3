/*
 * Adapts model.icon into a lookup from a package string to a bitmap, which may be null.
 */
package io.github.tordeno.NotyIsFolded.ui

import androidx.compose.ui.graphics.ImageBitmap

private class IconLookup(
    private val model: SettingsModel,
) : (String) -> ImageBitmap? {
    override fun invoke(pkg: String) = model.icon(pkg)
}
