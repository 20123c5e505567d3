/*
 * Stand-in for the miuix library's theme (top.yukonga.miuix.kmp.theme), which no registry here
 * serves: light and dark colours, text styles and the controller that picks between them. The
 * Monet modes take their primary colours from the system's wallpaper accent palette.
 */
package top.yukonga.miuix.kmp.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

enum class ColorSchemeMode { System, Light, Dark, MonetSystem, MonetLight, MonetDark }

class ThemeController(val colorSchemeMode: ColorSchemeMode)

data class Colors(
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondary: Color,
    val onSecondary: Color,
    val background: Color,
    val onBackgroundVariant: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceContainer: Color,
    val onSurfaceVariantSummary: Color,
    val onSurfaceContainerVariant: Color,
    val disabledOnSurface: Color,
)

data class TextStyles(val main: TextStyle, val body2: TextStyle, val title2: TextStyle)

private val lightColors = Colors(
    Color(0xFF2F6FE0), Color.White, Color(0xFFD9E6FF), Color(0xFF0B2A66), Color(0xFFE2E2E6), Color(0xFF5C5C66),
    Color(0xFFF5F5F7), Color(0xFF6E6E78), Color.White, Color(0xFF141418), Color.White, Color(0xFF6E6E78),
    Color(0xFF6E6E78), Color(0xFFB4B4BC),
)

private val darkColors = Colors(
    Color(0xFF5A8FF0), Color.White, Color(0xFF1E3566), Color(0xFFD9E6FF), Color(0xFF3C3C44), Color(0xFFC8C8D0),
    Color.Black, Color(0xFF9A9AA4), Color(0xFF18181C), Color(0xFFF0F0F4), Color(0xFF222228), Color(0xFF9A9AA4),
    Color(0xFF9A9AA4), Color(0xFF55555E),
)

private val LocalColors = staticCompositionLocalOf { lightColors }
private val LocalTextStyles = staticCompositionLocalOf {
    TextStyles(TextStyle(fontSize = 17.sp), TextStyle(fontSize = 14.sp), TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold))
}

object MiuixTheme {
    val colorScheme: Colors
        @Composable get() = LocalColors.current
    val textStyles: TextStyles
        @Composable get() = LocalTextStyles.current
}

@Composable
fun MiuixTheme(controller: ThemeController, content: @Composable () -> Unit) {
    val mode = controller.colorSchemeMode
    val dark = when (mode) {
        ColorSchemeMode.System, ColorSchemeMode.MonetSystem -> isSystemInDarkTheme()
        ColorSchemeMode.Light, ColorSchemeMode.MonetLight -> false
        ColorSchemeMode.Dark, ColorSchemeMode.MonetDark -> true
    }
    var colors = if (dark) darkColors else lightColors
    // Only primary and primaryContainer follow the wallpaper palette in this stub, and every other
    // colour stays fixed, unlike the miuix Monet modes, which build the whole colour scheme.
    if (mode >= ColorSchemeMode.MonetSystem) {
        colors = colors.copy(
            primary = colorResource(if (dark) android.R.color.system_accent1_300 else android.R.color.system_accent1_600),
            primaryContainer = colorResource(if (dark) android.R.color.system_accent1_800 else android.R.color.system_accent1_100),
        )
    }
    MiuixTheme(colors, LocalTextStyles.current, content)
}

@Composable
fun MiuixTheme(colors: Colors, textStyles: TextStyles, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalColors provides colors, LocalTextStyles provides textStyles, content = content)
}
