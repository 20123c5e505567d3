/*
 * Stand-in for the miuix library's icon set (top.yukonga.miuix.kmp.icon), which no registry here
 * serves: a plain placeholder shape for each icon the app shows.
 */
package top.yukonga.miuix.kmp.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

object MiuixIcons {
    val Close = shape("Close", 6f, 6f, 18f, 18f)
    val HorizontalMore = shape("HorizontalMore", 3f, 10f, 21f, 14f)

    private fun shape(name: String, left: Float, top: Float, right: Float, bottom: Float) =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black)) {
            moveTo(left, top); lineTo(right, top); lineTo(right, bottom); lineTo(left, bottom); close()
        }.build()
}
