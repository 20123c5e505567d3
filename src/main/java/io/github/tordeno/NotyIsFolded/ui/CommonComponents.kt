/*
 * Shared Compose building blocks for the app's screens, built on Miuix components: list padding, a
 * subpage scaffold with back navigation, toolbar and filter icons, section titles and dividers,
 * dialog buttons, and empty or connection messages. Many controls go through minimumTouchTarget so
 * they meet the platform's minimum touch size. Several colors go through readableColor, which
 * measures the contrast ratio with ColorUtils and blends a theme color toward black or white when
 * it is too faint. The components also set semantics such as pane title, heading, state
 * description and a polite live region for accessibility services.
 */
package io.github.tordeno.NotyIsFolded.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.core.graphics.ColorUtils

import io.github.tordeno.NotyIsFolded.R

import top.yukonga.miuix.kmp.basic.BasicComponentDefaults
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import top.yukonga.miuix.kmp.basic.DropdownColors
import top.yukonga.miuix.kmp.basic.DropdownDefaults
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.SmallTitleDefaults
import top.yukonga.miuix.kmp.basic.SwitchColors
import top.yukonga.miuix.kmp.basic.SwitchDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TooltipBox
import top.yukonga.miuix.kmp.basic.TopAppBar
import top.yukonga.miuix.kmp.basic.rememberTopAppBarState
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Adds the page's horizontal and bottom padding on top of the given insets, resolving start and
 * end with the current layout direction so right-to-left layouts mirror correctly; top is passed
 * through unchanged. With the default empty insets the result is just the layout tokens.
 */
@Composable
fun listContentPadding(insets: PaddingValues = PaddingValues()): PaddingValues {
    val layoutDirection = LocalLayoutDirection.current
    return PaddingValues(
        start = insets.calculateStartPadding(layoutDirection) + LayoutTokens.pageHorizontalPadding,
        top = insets.calculateTopPadding(),
        end = insets.calculateEndPadding(layoutDirection) + LayoutTokens.pageHorizontalPadding,
        bottom = insets.calculateBottomPadding() + LayoutTokens.pageBottomPadding
    )
}

@Composable
fun Subpage(
    title: String,
    onBack: () -> Unit,
    actions: @Composable () -> Unit = {},
    content: @Composable (PaddingValues, ScrollBehavior) -> Unit,
) {
    // The same scroll behavior goes to the TopAppBar and to content, so the content's scrolling
    // container must use it for the bar to react to scrolling.
    val scrollBehavior = MiuixScrollBehavior(rememberTopAppBarState())
    Scaffold(
        modifier = Modifier.semantics { paneTitle = title },
        topBar = {
            TopAppBar(
                title = title,
                navigationIcon = {
                    ToolbarIcon(
                        icon = R.drawable.ic_back,
                        label = stringResource(R.string.navigate_back),
                        onClick = onBack
                    )
                },
                actions = { actions() },
                scrollBehavior = scrollBehavior
            )
        }
    ) { content(it, scrollBehavior) }
}

@Composable
fun ChannelFilterAction(
    active: Boolean,
    onToggle: (Boolean) -> Unit,
    openHint: Int = R.string.filter_channels_hint
) {
    // The label describes what a tap will do, while the state description reports the current
    // state, so both flip with active.
    val toggleLabel = stringResource(if (active) R.string.turn_off_channel_filter else R.string.turn_on_channel_filter)
    val stateLabel = stringResource(if (active) R.string.filter_enabled else R.string.filter_disabled)
    val hint = stringResource(if (active) R.string.filter_close_hint else openHint)
    val colorScheme = MiuixTheme.colorScheme
    val containerColor: Color
    val iconColor: Color
    if (active) {
        // The container is first adjusted to reach 3:1 against the surface, and the icon is then
        // checked against that adjusted container, so the icon color depends on the line before
        // it.
        containerColor = readableColor(colorScheme.primaryContainer, colorScheme.surface, minimumContrast = 3.0)
        iconColor = readableColor(colorScheme.onPrimaryContainer, containerColor, minimumContrast = 3.0)
    } else {
        // When inactive, no background is drawn and the icon uses the plain onSurface tint.
        containerColor = Color.Unspecified
        iconColor = colorScheme.onSurface
    }
    TooltipBox(text = hint) {
        IconButton(
            onClick = { onToggle(!active) },
            modifier = Modifier
                .minimumTouchTarget()
                .semantics { stateDescription = stateLabel },
            backgroundColor = containerColor
        ) {
            Icon(painterResource(R.drawable.ic_filter), toggleLabel, tint = iconColor)
        }
    }
}

@Composable
fun ToolbarIcon(icon: Int, label: String, onClick: () -> Unit, enabled: Boolean = true) {
    IconButton(onClick = onClick, modifier = Modifier.minimumTouchTarget(), enabled = enabled) {
        // The tint is chosen here, so a disabled button's icon switches to the disabled color.
        val color = if (enabled) MiuixTheme.colorScheme.onSurface else MiuixTheme.colorScheme.disabledOnSurface
        Icon(painter = painterResource(icon), contentDescription = label, tint = color)
    }
}

@Composable
fun SectionTitle(text: String) {
    val defaults = SmallTitleDefaults
    val sectionDefaults = BasicComponentDefaults
    val layoutDirection = LocalLayoutDirection.current
    // Horizontal margins come from BasicComponentDefaults and vertical ones from
    // SmallTitleDefaults, so title text lines up with preference rows while keeping the title's
    // own vertical spacing.
    val horizontal = sectionDefaults.insideMargin
    // Marking the title as a heading lets screen readers jump between sections.
    SmallTitle(text = text, modifier = Modifier.semantics { heading() }, insideMargin = PaddingValues(
        start = horizontal.calculateStartPadding(layoutDirection),
        top = defaults.insideMargin.calculateTopPadding(),
        end = horizontal.calculateEndPadding(layoutDirection),
        bottom = defaults.insideMargin.calculateBottomPadding()
    ))
}

@Composable
fun PreferenceDivider() {
    HorizontalDivider(modifier = Modifier.preferenceInset())
}

@Composable
fun Modifier.preferenceInset(): Modifier {
    // Uses the same start and end insideMargin as SectionTitle, so dividers align with titles and
    // rows.
    val defaults = BasicComponentDefaults
    val layoutDirection = LocalLayoutDirection.current
    val horizontal = defaults.insideMargin
    return padding(
        start = horizontal.calculateStartPadding(layoutDirection) ,
        end = horizontal.calculateEndPadding(layoutDirection),
    )
}

@Composable
internal fun Modifier.minimumTouchTarget(): Modifier {
    val minSize = LocalViewConfiguration.current.minimumTouchTargetSize
    // sizeIn only sets minimums, so larger content still grows past the touch target size.
    return sizeIn(minWidth = minSize.width, minHeight = minSize.height)
}

// Blends the foreground toward black or white until it reaches the minimum contrast against the background.
@Composable
internal fun readableColor(
    foreground: Color,
    background: Color,
    minimumContrast: Double = 4.5
): Color = remember(foreground, background, minimumContrast) {
    // The result is remembered per foreground, background and threshold, so the search reruns only
    // when one of them changes.
    val backgroundArgb = background.toArgb()
    val foregroundArgb = foreground.toArgb()
    // If the foreground already meets the threshold, it is returned unchanged.
    if (ColorUtils.calculateContrast(foregroundArgb, backgroundArgb) >= minimumContrast) {
        foreground
    } else {
        // Black is the target if black alone reaches the threshold against the background;
        // otherwise white is used. If white also falls short, the search below never lowers high,
        // and the result is pure white.
        val target = if (ColorUtils.calculateContrast(Color.Black.toArgb(), backgroundArgb) >=
            minimumContrast
        ) {
            Color.Black.toArgb()
        } else {
            Color.White.toArgb()
        }
        var low = 0f
        var high = 1f
        // This is a binary search over the blend fraction, and eight halvings narrow it to 1/256.
        // For example, if a 0.5 blend passes and 0.25 fails, the interval becomes 0.25 to 0.5.
        repeat(8) {
            val mid = (low + high) / 2f
            if (ColorUtils.calculateContrast(
                    ColorUtils.blendARGB(foregroundArgb, target, mid),
                    backgroundArgb
                ) >= minimumContrast
            ) {
                // high always holds a fraction that passed, or the starting 1, so returning high
                // favors meeting the threshold over staying close to the original color.
                high = mid
            } else {
                low = mid
            }
        }
        Color(ColorUtils.blendARGB(foregroundArgb, target, high))
    }
}

@Composable
internal fun preferenceSwitchColors(background: Color): SwitchColors {
    val scheme = MiuixTheme.colorScheme
    // Track colors are adjusted against the given background first, and thumb colors are then
    // adjusted against those tracks, so the thumb stays visible on its track.
    val primary = readableColor(scheme.primary, background, minimumContrast = 3.0)
    val secondary = readableColor(scheme.secondary, background, minimumContrast = 3.0)
    return SwitchDefaults.switchColors(
        checkedThumbColor = readableColor(scheme.onPrimary, primary, minimumContrast = 3.0),
        checkedTrackColor = primary,
        uncheckedThumbColor = readableColor(scheme.onSecondary, secondary, minimumContrast = 3.0),
        uncheckedTrackColor = secondary
    )
}

@Composable
internal fun preferenceDropdownColors(): DropdownColors = DropdownDefaults.dropdownColors(
    disabledContentColor = MiuixTheme.colorScheme.onSurface
)

@Composable
fun DialogActions(confirmText: String, enabled: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val colorScheme = MiuixTheme.colorScheme
    // Both buttons get equal weight, so they split the row evenly with the layout spacing between
    // them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(LayoutTokens.spacing),
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(
            text = stringResource(R.string.cancel),
            onClick = onDismiss,
            modifier = Modifier.weight(1f).minimumTouchTarget()
        )
        TextButton(
            text = confirmText,
            enabled = enabled,
            onClick = onConfirm,
            modifier = Modifier.weight(1f).minimumTouchTarget(),
            colors = ButtonDefaults.textButtonColorsPrimary(
                textColor = readableColor(
                    colorScheme.onPrimary,
                    colorScheme.primary
                )
            )
        )
    }
}

@Composable
fun ResetRulesDialog(
    show: Boolean,
    title: String,
    summary: String,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    OverlayDialog(
        show = show,
        title = title,
        summary = summary,
        onDismissRequest = onDismiss
    ) {
        DialogActions(
            confirmText = stringResource(R.string.reset_channels),
            enabled = enabled,
            onDismiss = onDismiss,
            onConfirm = {
                onDismiss()
                onConfirm()
            }
        )
    }
}

@Composable
fun EmptyMessage(message: String, loading: Boolean = false, action: @Composable (() -> Unit)? = null) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(LayoutTokens.contentPadding),
        verticalArrangement = Arrangement.spacedBy(LayoutTokens.spacing),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The spinner appears only while loading, while the text and any action are always shown.
        if (loading) CircularProgressIndicator()
        Text(
            text = message,
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
        )
        action?.invoke()
    }
}

@Composable
fun ConnectionMessage(
    message: Int?, connected: Boolean, busy: Boolean,
    onReconnect: () -> Unit, modifier: Modifier = Modifier
) {
    // An explicit message resource wins; otherwise busy takes priority over not connected. For
    // example, a null message with busy true and connected false shows the connecting text.
    val text = message?.let { stringResource(it) } ?: when {
        busy -> stringResource(R.string.connecting_system_ui)
        !connected -> stringResource(R.string.enable_module_scope)
        else -> stringResource(R.string.waiting_for_system_ui)
    }
    Card(modifier = modifier.fillMaxWidth()) {
        EmptyMessage(
            message = text,
            loading = busy,
            action = {
                if (connected && !busy) {
                    TextButton(
                        text = stringResource(R.string.reconnect),
                        onClick = onReconnect,
                        modifier = Modifier.minimumTouchTarget()
                    )
                }
            }
        )
    }
}
