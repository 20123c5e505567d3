/*
 * Has the same shape as IconLookup, mapping a package string to the model's icon bitmap, which may
 * be null.
 */
package io.github.tordeno.NotyIsFolded.ui

import androidx.compose.ui.graphics.ImageBitmap

private class IconLookupAlt(
    private val model: SettingsModel,
) : (String) -> ImageBitmap? {
    override fun invoke(pkg: String) = model.icon(pkg)
}
