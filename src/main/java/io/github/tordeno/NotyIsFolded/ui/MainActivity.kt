/*
 * An Activity that draws edge to edge and sets up the app's theme before showing navigation. It
 * turns the model's theme mode into a dark flag and a Miuix color-scheme mode. It sets the system
 * bar icon contrast from that flag. It then nests a second MiuixTheme whose secondary text colors
 * are unified, and passes the model to NotyNavigation.
 */
package io.github.tordeno.NotyIsFolded.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.core.view.WindowCompat
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.ThemeController

/**
 * 应用 UI 入口。
 *
 * 该 Activity 获取 ViewModel、应用 Miuix 主题，并提供顶层导航。
 */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same SettingsModel instance survives configuration
     * changes such as rotation.
     */
    private val model: SettingsModel by viewModels()

    /** 创建界面后处理偏好设置、系统栏外观以及顶层导航。 */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // SYSTEM follows the device setting, and LIGHT and DARK are fixed. This flag only
            // drives the bar icon contrast below, while the colors come from
            // colorScheme(monetColors).
            val dark = when (model.themeMode) {
                AppThemeMode.SYSTEM -> isSystemInDarkTheme()
                AppThemeMode.LIGHT -> false
                AppThemeMode.DARK -> true
            }
            val mode = model.themeMode.colorScheme(model.monetColors)
            // Keyed on mode, so a new ThemeController is built only when the color-scheme mode
            // changes, not on every recomposition.
            val controller = remember(mode) { ThemeController(mode) }
            // Runs after each successful recomposition, so a theme switch updates the bars. Light
            // bars (dark icons) are used exactly when dark is false.
            SideEffect {
                val bars = WindowCompat.getInsetsController(window, window.decorView)
                bars.isAppearanceLightStatusBars = !dark
                bars.isAppearanceLightNavigationBars = !dark
            }
            MiuixTheme(controller) {
                val colors = MiuixTheme.colorScheme
                val summary = colors.onSurfaceVariantSummary
                MiuixTheme(
                    colors = colors.copy(
                        // 次要文字颜色统一使用 onSurfaceVariantSummary。
                        onBackgroundVariant = summary,
                        onSurfaceVariantSummary = summary,
                        onSurfaceContainerVariant = summary
                    ),
                    textStyles = MiuixTheme.textStyles
                ) {
                    NotyNavigation(model)
                }
            }
        }
    }
}
