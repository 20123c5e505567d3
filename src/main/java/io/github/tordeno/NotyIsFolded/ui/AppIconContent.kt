/*
 * Draws one app's icon at the shared AppIconSize, looking it up by package and using defaultIcon
 * when the lookup returns null.
 */
package io.github.tordeno.NotyIsFolded.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap

internal class AppIconContent(
    private val icon: (String) -> ImageBitmap?,
    private val app: ListedApp,
    private val defaultIcon: ImageBitmap,
) {
    @Composable
    fun Content() {
        // With contentDescription set to null, accessibility services treat the image as
        // decorative.
        Image(
            bitmap = icon(app.pkg) ?: defaultIcon,
            contentDescription = null,
            modifier = Modifier.size(LayoutTokens.appIconSize),
        )
    }
}
