/*
 * Shows one app's notification channels and lets the user choose a fold rule for each.
 * ChannelScreen wraps the list in a subpage with a seen-filter toggle and a reset button that
 * opens a confirmation dialog. ChannelPage filters, sorts and splits the model's channels into
 * configured and other sections, and channelRows emits keyed rows. ChannelRule draws each row as a
 * dropdown whose index maps onto Wire.Rule ordinals. All data is read from SettingsModel, and
 * changes go back through setRule and resetRules.
 */
package io.github.tordeno.NotyIsFolded.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import top.yukonga.miuix.kmp.basic.BasicComponentColors
import top.yukonga.miuix.kmp.basic.BasicComponentDefaults
import top.yukonga.miuix.kmp.basic.InfiniteProgressIndicator
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic
import io.github.tordeno.NotyIsFolded.R
import io.github.tordeno.NotyIsFolded.bridge.Wire
import java.text.Collator

@Composable
fun ChannelScreen(model: SettingsModel, pkg: String, name: String, onBack: () -> Unit) {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation.
    var confirming by rememberSaveable { mutableStateOf(false) }
    // Recomputed only when these keys change, so they must cover what canResetRules reads or the
    // button and dialog go stale.
    val canReset = remember(model.connected, model.busy, model.rules, pkg) { model.canResetRules(pkg) }
    Subpage(name, onBack, {
        ChannelFilterAction(model.filterSeen, model::toggleFilter)
        ToolbarIcon(R.drawable.ic_reset, stringResource(R.string.reset_app_channels), { confirming = true }, canReset)
    }) { padding, scroll ->
        ChannelPage(model, pkg, padding, scroll)
        // The dialog gets the same canReset flag as the toolbar icon, so confirming is blocked
        // under the same conditions.
        ResetRulesDialog(
            show = confirming,
            title = stringResource(R.string.reset_app_channels_title, name),
            summary = stringResource(R.string.reset_app_channels_summary),
            enabled = canReset,
            onDismiss = { confirming = false },
            onConfirm = { model.resetRules(pkg) },
        )
    }
}

@Composable
private fun ChannelPage(model: SettingsModel, pkg: String, padding: PaddingValues, scroll: ScrollBehavior) {
    // The first configured locale drives collation and is a key of listed below, so the sort order
    // follows a language change.
    val locale = LocalConfiguration.current.locales[0]
    val available = readableColor(MiuixTheme.colorScheme.primary, MiuixTheme.colorScheme.surface)
    val configuredColor = BasicComponentDefaults.titleColor(color = available)
    val rules = Wire.Rule.entries.map { stringResource(it.labelRes) }
    // Titles shared by several channels get the channel id in the summary.
    val duplicateTitles = remember(model.channels) {
        // Counts channels per title; two channels titled "Chat" give a count of 2, so both show
        // their id.
        model.channels.groupingBy { it.title }.eachCount()
    }
    // Seen-only filtering applies only while filterSeen is on; otherwise every channel is kept.
    val listed = remember(model.channels, model.filterSeen, model.seen, locale) {
        val collator = Collator.getInstance(locale)
        model.channels
            .filter { !model.filterSeen || it.key in model.seen }
            .sortedWith(Comparator<ListedChannel> { a, b -> collator.compare(a.title, b.title) }.thenBy { it.id })
    }
    // partition keeps the sorted order inside both halves; a channel counts as configured when the
    // model holds an explicit rule for its key.
    val (configured, others) = remember(listed, model.rules) { listed.partition { it.key in model.rules } }
    val configuredTitle = stringResource(R.string.configured_channels)
    val otherTitle = stringResource(if (model.filterSeen) R.string.observed_channels else R.string.channels)

    LazyColumn(
        modifier = Modifier.fillMaxSize().scrollEndHaptic().overScrollVertical().nestedScroll(scroll.nestedScrollConnection),
        contentPadding = listContentPadding(padding),
    ) {
        item {
            Text(
                text = pkg,
                modifier = Modifier.preferenceInset().padding(vertical = LayoutTokens.spacing),
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                style = MiuixTheme.textStyles.body2,
            )
        }

        // The spinner appears only during a channel load that has nothing to show yet.
        if (model.busy == "channels" && model.channels.isEmpty()) {
            item { InfiniteProgressIndicator() }
        } else if ((model.ready && model.message == null) || listed.isNotEmpty()) {
            if (model.channels.isEmpty()) {
                item { EmptyMessage(stringResource(R.string.no_channels)) }
            } else if (listed.isEmpty()) {
                item { EmptyMessage(stringResource(R.string.no_observed_channels)) }
            } else {
                if (configured.isNotEmpty()) {
                    channelRows(R.string.configured_channels, configuredTitle, configured, duplicateTitles, model, rules, configuredColor)
                }
                if (others.isNotEmpty()) {
                    channelRows(R.string.channels, otherTitle, others, duplicateTitles, model, rules, configuredColor)
                }
            }
        } else {
            item {
                ConnectionMessage(model.message, connected = model.connected, busy = model.busy != null, onReconnect = model::refresh)
            }
        }

        // With rows on screen a pending message is appended below them; with no rows the branches
        // above already cover it.
        model.message?.takeIf { listed.isNotEmpty() }?.let { message -> item { EmptyMessage(stringResource(message)) } }
    }
}

private fun LazyListScope.channelRows(
    headerId: Int,
    headerText: String,
    channels: List<ListedChannel>,
    duplicateTitles: Map<String, Int>,
    model: SettingsModel,
    rules: List<String>,
    configuredColor: BasicComponentColors,
) {
    // Header keys are the section's string id, and each section passes a different id, so keys
    // stay distinct.
    item(key = headerId) { SectionTitle(headerText) }
    itemsIndexed(channels, key = { _, channel -> channel.key }) { index, channel ->
        val current = model.rules[channel.key] ?: Wire.Rule.SYSTEM
        Column(Modifier.animateItem()) {
            // getValue cannot miss here because duplicateTitles and the rows both come from
            // model.channels.
            ChannelRule(channel, current, duplicateTitles.getValue(channel.title) > 1, rules, configuredColor) { rule -> model.setRule(channel, rule) }
            // Dividers go only between rows, not after the last one.
            if (index < channels.lastIndex) PreferenceDivider()
        }
    }
}

@Composable
private fun ChannelRule(
    channel: ListedChannel,
    rule: Wire.Rule,
    duplicate: Boolean,
    rules: List<String>,
    configuredColor: BasicComponentColors,
    onSelect: (Wire.Rule) -> Unit,
) {
    // The id is prefixed only for duplicate titles, to tell same-named channels apart.
    val subtitle = stringResource(R.string.channel_importance, channel.importance)
        .let { if (duplicate) stringResource(R.string.channel_id_and_importance, channel.id, it) else it }
    // rules is built in Wire.Rule.entries order, so a dropdown index and a rule ordinal convert
    // both ways.
    OverlayDropdownPreference(
        items = rules,
        selectedIndex = rule.ordinal,
        title = channel.title,
        summary = subtitle,
        titleColor = if (rule == Wire.Rule.SYSTEM) BasicComponentDefaults.titleColor() else configuredColor,
        colors = preferenceDropdownColors(),
        modifier = Modifier.semantics { stateDescription = rules[rule.ordinal] },
        onSelectedIndexChange = { onSelect(Wire.Rule.entries[it]) },
    )
}

/**
 * The exhaustive when means a new Rule entry will not compile until it gets a label.
 */
private val Wire.Rule.labelRes: Int
    get() = when (this) {
        Wire.Rule.SYSTEM -> R.string.follow_system
        Wire.Rule.FOLD -> R.string.fold
        Wire.Rule.UNFOLD -> R.string.unfold
    }
