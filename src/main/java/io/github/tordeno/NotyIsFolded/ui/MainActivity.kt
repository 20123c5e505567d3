/*
 * An Activity that draws edge to edge and sets up the app's theme before showing navigation. It
 * turns the model's theme mode into a dark flag and a Miuix color-scheme mode. It sets the system
 * bar icon contrast from that flag. It then nests a second MiuixTheme whose secondary text colors
 * are unified, and passes the model to NotyNavigation.
 */
/*
 * Hosts one navigation stack of Route screens over a shared SettingsModel, with a snackbar laid
 * over the bottom edge. An effect keyed on the top route runs each time the screen resumes. On a
 * channel screen it opens that package in the model. On other screens it closes the open app, and
 * on Home it also refreshes the list once the model is idle. Model notices become localized text,
 * wait for window focus, are shown once and then handed back to the model. Pushes skip a route
 * equal to the top entry, and every back path pops only while more than one entry remains.
 */
package io.github.tordeno.NotyIsFolded.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import io.github.tordeno.NotyIsFolded.R
import kotlinx.coroutines.flow.first
import top.yukonga.miuix.kmp.basic.SnackbarHost
import top.yukonga.miuix.kmp.basic.SnackbarHostState
import top.yukonga.miuix.kmp.nav.core.NavDisplay
import top.yukonga.miuix.kmp.nav.core.rememberNavBackStack
import top.yukonga.miuix.kmp.nav.transition.NavTransitions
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

@Composable
internal fun NotyNavigation(model: SettingsModel) {
    val backStack = rememberNavBackStack<Route>(Route.Home)
    // Read during composition, so a route change restarts the resume effect below with the new top
    // entry.
    val current = backStack.last()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val snackbar = remember { SnackbarHostState() }
    val windowFocused = LocalWindowInfo.current.isWindowFocused

    // Her ön plana dönüşte: kanal ekranındaysa uygulama açılır, değilse açık uygulama kapanır.
    // Ana ekranda, uygulama listesi zaten yüklenmiyorsa süren iş bittikten sonra liste tazelenir.
    LaunchedEffect(current, lifecycle) {
        // The block is cancelled on pause and rerun on each resume, so coming back from another
        // app repeats the open or close step.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            when {
                current is Route.Channels -> model.open(current.pkg)
                current != Route.Home -> model.closeApp()
                else -> {
                    model.closeApp()
                    // When busy is "apps" nothing more is done. For any other non-null value it
                    // waits until busy becomes null and then calls refresh.
                    if (model.busy != "apps") {
                        // first returns at once if busy is already null, so an idle model is
                        // refreshed without delay.
                        snapshotFlow { model.busy }.first { it == null }
                        model.refresh()
                    }
                }
            }
        }
    }

    val notice = model.notice
    // Resolved here because stringResource and pluralStringResource are composable and cannot be
    // called inside the effect. For ChannelsFolded with count 3, the count both picks the plural
    // form and fills the text.
    val noticeMessage =
        when (notice) {
            is AppNotice.Message -> stringResource(notice.text)
            is AppNotice.ChannelsFolded ->
                pluralStringResource(R.plurals.channels_folded, notice.count, notice.count)
            null -> null
    }
    // Bildirim yalnızca pencere odaktayken gösterilir ve gösterildikten sonra modelden silinir.
    val currentFocused by rememberUpdatedState(windowFocused)
    LaunchedEffect(notice) {
        // A null notice or null text ends the effect, so nothing is shown.
        val shown = model.notice ?: return@LaunchedEffect
        val message = noticeMessage ?: return@LaunchedEffect
        // Suspends until the window has focus. If the notice changes meanwhile, the effect is
        // cancelled and the old one is never shown.
        snapshotFlow { currentFocused }.first { it }
        snackbar.showSnackbar(message)
        // Runs only after showSnackbar returns and passes the same notice that was displayed.
        model.clearNotice(shown)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MiuixTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        NavDisplay(
            backStack = backStack,
            onBack = {
                if (backStack.size > 1) backStack.removeLastOrNull()
            },
            transitions = NavTransitions.miuixDefault,
        ) {
            entry<Route.Home> {
                HomeScreen(
                    model = model,
                    active = current == Route.Home,
                    onSettings = { if (backStack.lastOrNull() != Route.Settings) backStack.add(Route.Settings) },
                    onOpen = { app ->
                        val route = Route.Channels(app.pkg, app.name)
                        if (backStack.lastOrNull() != route) backStack.add(route)
                    },
                )
            }
            entry<Route.Channels> { route ->
                ChannelScreen(model, route.pkg, route.name) {
                    if (backStack.size > 1) backStack.removeLastOrNull()
                }
            }
            entry<Route.Settings> {
                SettingsScreen(
                    model = model,
                    onBack = { if (backStack.size > 1) backStack.removeLastOrNull() },
                    onAbout = { if (backStack.lastOrNull() != Route.About) backStack.add(Route.About) },
                )
            }
            entry<Route.About> { AboutScreen(onBack = { if (backStack.size > 1) backStack.removeLastOrNull() }) }
        }
        // Bildirimlerin kökeni SettingsModel'de tekil, gösterimleri tek snackbar'da.
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
                ),
        )
    }
}
