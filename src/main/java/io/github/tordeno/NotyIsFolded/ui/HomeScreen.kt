/*
 * Shows the app list behind the notification folding settings, along with search, sort and filter
 * menus and a connection status panel, all driven by a SettingsModel. model.apps is filtered by
 * source and seen channels. The result goes both to the browse list and to the search bar, which
 * narrows it further by query. AppList splits each list into configured and other sections, each
 * sorted by one shared comparator. Icons load lazily: the package keys of visible rows are
 * reported to model.showIcons. Any change to sort, direction, source or filter scrolls the active
 * list back to the top.
 */
package io.github.tordeno.NotyIsFolded.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.core.graphics.drawable.toBitmap
import io.github.tordeno.NotyIsFolded.R
import java.text.Collator
import java.util.Locale
import top.yukonga.miuix.kmp.basic.DropdownEntry
import top.yukonga.miuix.kmp.basic.DropdownItem
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.InputField
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.SearchBar
import top.yukonga.miuix.kmp.basic.SearchBarDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TopAppBar
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.rememberTopAppBarState
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.menu.OverlayIconCascadingDropdownMenu
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic

/**
 * Owns the search query and expansion state. Icon loading runs only while active is true, and a
 * tapped row is forwarded to onOpen.
 */
@Composable
fun HomeScreen(
    model: SettingsModel,
    active: Boolean,
    onSettings: () -> Unit,
    onOpen: (ListedApp) -> Unit,
) {
    // Saveable, so the query and the open search survive configuration changes and state
    // restoration.
    var query by rememberSaveable { mutableStateOf("") }
    var showSearch by rememberSaveable { mutableStateOf(false) }
    val keyboardCtl = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Collapsing the search also drops focus, the keyboard and the query.
    fun expandSearch(expanded: Boolean) {
        showSearch = expanded
        if (!expanded) {
            focusManager.clearFocus()
            keyboardCtl?.hide()
            query = ""
        }
    }

    // Browse and search keep separate scroll positions. Both effects below pick one of these
    // states by showSearch.
    val browseState = rememberLazyListState()
    val searchState = rememberLazyListState()
    val context = LocalContext.current
    val density = LocalDensity.current
    // Pixel size of the icons, handed to showIcons so the model renders bitmaps at the size the
    // rows draw them.
    val iconSize = with(density) { LayoutTokens.appIconSize.roundToPx() }
    // Rebuilt only when the context or size changes, and passed to every row alongside iconFor.
    val defaultIcon = remember(context, iconSize) {
        context.packageManager.getDefaultActivityIcon().toBitmap(iconSize, iconSize).asImageBitmap()
    }

    // Drives the top bar collapse. Only the browse list is connected to it, through nestedScroll.
    val topScroll = MiuixScrollBehavior(rememberTopAppBarState())
    val appListTitle = stringResource(R.string.notification_folding)
    // The pane title follows the mode, so accessibility services announce the search pane when it
    // opens.
    val screenTitle = if (showSearch) stringResource(R.string.search_apps) else appListTitle
    // Restarts whenever active, the mode or the icon size changes. While inactive it reports an
    // empty list once and stops.
    LaunchedEffect(active, showSearch, iconSize) {
        if (!active) {
            model.showIcons(emptyList(), iconSize)
            return@LaunchedEffect
        }
        val listState = if (showSearch) searchState else browseState
        // Re-emits on every layout change. Rows are keyed by package String and headers by Int
        // resource id, so the cast drops headers. For example, visible keys [R.string.apps, "a.b",
        // "c.d"] report ["a.b", "c.d"].
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String } }
            .collect { model.showIcons(it, iconSize) }
    }

    // Folds the four list settings into one key, so a change to any of them changes the string,
    // e.g. from "NAME:true:ALL:false" to "NAME:false:ALL:false".
    val ordering = "${model.appSort}:${model.ascending}:${model.appSource}:${model.filterSeen}"
    // Starts equal to the current key, so the first composition and a restored one return early.
    // Only a later settings change scrolls.
    var appliedOrdering by rememberSaveable { mutableStateOf(ordering) }
    LaunchedEffect(ordering) {
        if (appliedOrdering == ordering) return@LaunchedEffect
        appliedOrdering = ordering
        val state = if (showSearch) searchState else browseState
        // Animates only when the list is not already at its top.
        if (state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset > 0) {
            state.animateScrollToItem(0)
        }
    }

    Scaffold(
        modifier = Modifier.semantics { paneTitle = screenTitle },
        topBar = {
            AnimatedVisibility(
                visible = !showSearch,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically(),
            ) {
                // Hidden while searching. The search bar's own cancel action replaces its menus.
                TopAppBar(
                    title = appListTitle,
                    actions = {
                        ChannelFilterAction(model.filterSeen, model::toggleFilter, R.string.filter_apps_hint)
                        HomeActions(model, onSettings)
                    },
                    scrollBehavior = topScroll,
                )
            }
        },
        content = { scaffoldPadding ->
            val layoutDirection = LocalLayoutDirection.current
            val bottomPadding = scaffoldPadding.calculateBottomPadding()
            val contentPadding = PaddingValues(
                start = scaffoldPadding.calculateStartPadding(layoutDirection),
                top = scaffoldPadding.calculateTopPadding(),
                end = scaffoldPadding.calculateEndPadding(layoutDirection),
            )
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(contentPadding)
                    .consumeWindowInsets(scaffoldPadding)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                    .imePadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Counts the rule keys of each package, recomputed only when model.rules changes.
                // AppList matches these packages against app.pkg for grouping and badges.
                val configuredCounts = remember(model.rules) { PackageGrouping(model.rules.keys).eachCount() }
                // Empty unless sorting by last post, so updates to lastPosts do not rebuild the
                // comparator under other sorts.
                val lastPosts = if (model.appSort == AppSort.LAST_POST) model.lastPosts else emptyMap()
                // Likewise empty when the filter is off, so seen updates do not re-run the filter
                // below.
                val seen = if (model.filterSeen) model.seen else emptySet()
                // The first configured locale drives the collator's name order.
                val locale = LocalConfiguration.current.locales[0]
                val comparator = remember(model.appSort, model.ascending, lastPosts, locale) {
                    appComparator(model.appSort, model.ascending, lastPosts, locale)
                }
                // With filterSeen on, an app stays only if one of its channel keys is in seen. For
                // example, channelKeys ["a", "b"] with seen {"b"} is kept. The source then keeps
                // all apps, only non-system apps, or only system apps.
                val displayed = remember(model.apps, model.filterSeen, model.appSource, seen) {
                    model.apps.filter { app ->
                        (!model.filterSeen || app.channelKeys.any { seen.contains(it) }) &&
                            when (model.appSource) {
                                AppSource.ALL -> true
                                AppSource.USER -> !app.systemApp
                                AppSource.SYSTEM -> app.systemApp
                            }
                    }
                }
                // The status panel replaces the lists during a restart, or while there are no apps
                // and the model is not ready or has a message. With ready true, message null and
                // no apps, it stays hidden and AppList shows its empty text.
                val statusVisible = model.restarting || (model.apps.isEmpty() && (!model.ready || model.message != null))
                // Always composed. Its onOpen clears focus and hides the keyboard before
                // forwarding the tap.
                HomeSearchBar(
                    query = query,
                    onQueryChange = { query = it },
                    expanded = showSearch,
                    onExpandedChange = ::expandSearch,
                    onClearSearch = { query = "" },
                    onHideKeyboard = { keyboardCtl?.hide() },
                    showConnectionMessage = statusVisible,
                    apps = displayed,
                    configured = configuredCounts,
                    ordering = comparator,
                    searchListState = searchState,
                    bottomPadding = bottomPadding,
                    defaultIcon = defaultIcon,
                    icon = model::icon,
                    onOpen = {
                        focusManager.clearFocus()
                        keyboardCtl?.hide()
                        onOpen(it)
                    },
                )
                // While the panel shows, the search bar content also returns early, so neither
                // list is drawn.
                if (statusVisible) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .padding(bottom = bottomPadding),
                        contentAlignment = Alignment.Center,
                    ) {
                        ConnectionMessage(
                            model.message, model.connected, model.busy != null,
                            model::refresh, Modifier.padding(listContentPadding()),
                        )
                    }
                } else if (!showSearch) {
                    // Nested scrolling here collapses the top bar as the browse list scrolls.
                    AppList(
                        displayed, configuredCounts, comparator, browseState,
                        bottomPadding, defaultIcon, model::icon,
                        Modifier.nestedScroll(topScroll.nestedScrollConnection),
                    ) { app ->
                        onOpen(app)
                    }
                }
            }
        },
    )
}

/**
 * Wraps the search field and a Cancel action, and lists the apps matching the query using the same
 * grouping, ordering and icons as the browse list.
 */
@Composable
private fun HomeSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onClearSearch: () -> Unit,
    onHideKeyboard: () -> Unit,
    showConnectionMessage: Boolean,
    apps: List<ListedApp>,
    configured: Map<String, Int>,
    ordering: Comparator<ListedApp>,
    searchListState: LazyListState,
    bottomPadding: Dp,
    defaultIcon: ImageBitmap,
    icon: (String) -> ImageBitmap?,
    onOpen: (ListedApp) -> Unit,
) {
    SearchBar(
        modifier = Modifier.padding(vertical = LayoutTokens.spacing),
        inputField = {
            val searchLabel = stringResource(R.string.search_apps)
            InputField(
                query = query,
                onQueryChange = onQueryChange,
                onSearch = { onHideKeyboard() },
                expanded = expanded,
                onExpandedChange = onExpandedChange,
                modifier = if (expanded) Modifier.semantics {
                    contentDescription = searchLabel
                } else Modifier,
                label = searchLabel,
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // The clear button appears only while there is text to clear.
                        IconButton(
                            onClick = onClearSearch,
                            modifier = Modifier.minimumTouchTarget(),
                        ) { Icon(MiuixIcons.Close, stringResource(R.string.clear_search)) }
                    } else {
                        // Keeps the field as tall as it is with the clear button shown.
                        val height = LocalViewConfiguration.current.minimumTouchTargetSize.height
                        Spacer(Modifier.height(height))
                    }
                },
            )
        },
        expanded = expanded,
        onExpandedChange = onExpandedChange,
        outsideRightAction = {
            val colors = MiuixTheme.colorScheme
            Box(
                Modifier
                    .padding(end = SearchBarDefaults.insideMargin.width)
                    .minimumTouchTarget()
                    .clickable(role = Role.Button) { onExpandedChange(false) },
                contentAlignment = Alignment.Center,
            ) {
                // Tapping Cancel reaches expandSearch(false), which also empties the query and
                // hides the keyboard.
                Text(
                    stringResource(R.string.cancel),
                    color = readableColor(colors.primary, colors.surface),
                    fontWeight = FontWeight.Bold,
                    style = MiuixTheme.textStyles.main,
                )
            }
        },
        content = {
            if (showConnectionMessage) return@SearchBar
            val trimmedQuery = query.trim()
            val filtered = remember(apps, trimmedQuery) {
                // The query is trimmed first, and a blank one keeps every app. Otherwise the name
                // or package must contain it, ignoring case, so "  cam " matches the name "Camera"
                // or any package containing "cam".
                if (trimmedQuery.isEmpty()) apps else apps.filter {
                    it.name.contains(trimmedQuery, ignoreCase = true) ||
                        it.pkg.contains(trimmedQuery, ignoreCase = true)
                }
            }
            AppList(
                filtered, configured, ordering, searchListState,
                bottomPadding, defaultIcon, icon, onOpen = onOpen,
            )
        },
    )
}

/**
 * Builds a cascading overflow menu. Sort, direction and source each open a submenu whose current
 * choice is marked selected and whose picks call the matching model setter. The last two entries
 * open settings and restart the system UI.
 */
@Composable
private fun HomeActions(model: SettingsModel, onSettings: () -> Unit) {
    val iconSize = LocalViewConfiguration.current.minimumTouchTargetSize
    val selectedSort = model.appSort
    val selectedSource = model.appSource
    val selectedAscending = model.ascending
    val ascending = stringResource(R.string.sort_ascending)
    val descending = stringResource(R.string.sort_descending)
    val menu = listOf(
        DropdownItem(
            text = stringResource(R.string.sort_apps),
            summary = stringResource(selectedSort.label),
            children = AppSort.entries.map { value ->
                DropdownItem(
                    text = stringResource(value.label),
                    selected = selectedSort == value,
                    onSelect = { model.setSort(value) },
                )
            },
        ),
        DropdownItem(
            text = stringResource(R.string.sort_direction),
            summary = if (selectedAscending) ascending else descending,
            children = listOf(
                DropdownItem(ascending, selected = selectedAscending, onSelect = { model.setSortDirection(true) }),
                DropdownItem(descending, selected = !selectedAscending, onSelect = { model.setSortDirection(false) }),
            ),
        ),
        DropdownItem(
            text = stringResource(R.string.app_source),
            summary = stringResource(selectedSource.label),
            children = AppSource.entries.map { value ->
                DropdownItem(
                    text = stringResource(value.label),
                    selected = selectedSource == value,
                    onSelect = { model.setSource(value) },
                )
            },
        ),
        DropdownItem(text = stringResource(R.string.settings), onSelect = onSettings),
        DropdownItem(
            text = stringResource(R.string.restart_system_ui),
            enabled = model.ready && model.busy == null,
            onSelect = model::restartSystemUi,
        ),
    )
    // The trigger is sized to the minimum touch target.
    OverlayIconCascadingDropdownMenu(
        entry = DropdownEntry(items = menu),
        colors = preferenceDropdownColors(),
        height = iconSize.height,
        width = iconSize.width,
        icon = { Icon(MiuixIcons.HorizontalMore, stringResource(R.string.home_options)) },
    )
}

/**
 * Partitions apps into those whose package has a rule count and all others, and sorts both with
 * one comparator. Each non-empty group is shown under its own header, and an empty result shows a
 * message instead of an empty list.
 */
@Composable
private fun AppList(
    apps: List<ListedApp>,
    configuredCounts: Map<String, Int>,
    comparator: Comparator<ListedApp>,
    state: LazyListState,
    bottomPadding: Dp,
    defaultIcon: ImageBitmap,
    iconFor: (String) -> ImageBitmap?,
    modifier: Modifier = Modifier,
    onOpen: (ListedApp) -> Unit,
) {
    // Recomputed only when the apps, counts or comparator instance change. That is why HomeScreen
    // remembers the comparator.
    val grouped = remember(apps, configuredCounts, comparator) {
        val (configured, others) = apps.partition { app -> configuredCounts.containsKey(app.pkg) }
        configured.sortedWith(comparator) to others.sortedWith(comparator)
    }
    val configuredApps = grouped.first
    val otherApps = grouped.second
    // Returns before the LazyColumn, so no headers are drawn without rows.
    if (configuredApps.isEmpty() && otherApps.isEmpty()) {
        EmptyMessage(stringResource(R.string.no_matching_apps))
        return
    }
    val configuredHeader = stringResource(R.string.configured_apps)
    val appsHeader = stringResource(R.string.apps)
    LazyColumn(
        Modifier
            .fillMaxSize()
            .scrollEndHaptic()
            .overScrollVertical()
            .then(modifier), state,
        contentPadding = listContentPadding(PaddingValues(bottom = bottomPadding)),
    ) {
        // Each section is added only when it has rows, so a header never stands alone.
        if (configuredApps.isNotEmpty()) {
            appRows(R.string.configured_apps, configuredHeader, configuredApps, configuredCounts, defaultIcon, iconFor, onOpen)
        }
        if (otherApps.isNotEmpty()) {
            appRows(R.string.apps, appsHeader, otherApps, configuredCounts, defaultIcon, iconFor, onOpen)
        }
    }
}

/**
 * Emits one section: a header keyed by its Int resource id, then rows keyed by package. A package
 * falls into only one section, so keys stay unique across the list. The Int/String split is what
 * the visible-icon effect filters on.
 */
private fun LazyListScope.appRows(
    headerId: Int,
    headerText: String,
    apps: List<ListedApp>,
    configuredCounts: Map<String, Int>,
    defaultIcon: ImageBitmap,
    iconFor: (String) -> ImageBitmap?,
    onOpen: (ListedApp) -> Unit,
) {
    item(headerId) { SectionTitle(headerText) }
    itemsIndexed(apps, { _, it -> it.pkg }) { index, app ->
        val configuredCount = configuredCounts[app.pkg]
        // animateItem relies on the stable package keys to animate reordering when the sort
        // changes.
        Column(modifier = Modifier.animateItem()) {
            ArrowPreference(title = app.name, summary = app.pkg,
                startAction = { AppIconContent(iconFor, app, defaultIcon).Content() },
                endAction = { with(AppCountText(configuredCount)) { Content() } }, onClick = { onOpen(app) })
            // Dividers go only between rows, never after the last one.
            if (index < apps.lastIndex) {
                PreferenceDivider()
            }
        }
    }
}

/**
 * Apps without a timestamp sort last in either direction; the name order breaks ties.
 */
private fun appComparator(
    sort: AppSort,
    ascending: Boolean,
    lastPost: Map<String, Long>,
    locale: Locale,
): Comparator<ListedApp> {
    // A collator for the given locale compares display names by that language's rules, not raw
    // character codes.
    val collator = Collator.getInstance(locale)
    // Locale-aware name order, package name breaks ties.
    val byName = compareBy<ListedApp, String>(collator) { it.name }.thenComparing(ListedApp::pkg)
    // NAME returns from the whole function here. Every other sort picks the timestamp that feeds
    // the comparators below.
    val stamp: (ListedApp) -> Long = when (sort) {
        AppSort.NAME -> return if (ascending) byName else byName.reversed()
        // A package with no recorded post counts as 0, the same as a missing timestamp.
        AppSort.LAST_POST -> { app -> lastPost[app.pkg] ?: 0L }
        AppSort.INSTALL -> ListedApp::firstInstall
        AppSort.UPDATE -> ListedApp::lastUpdate
    }
    var secondary = compareBy<ListedApp>(stamp)
    // false orders before true, so apps with a positive stamp come first. Only secondary is
    // reversed, so zero stamps stay last in either direction. For example, stamps A=5, B=9 and C=0
    // sort descending as B, A, C.
    val primary = compareBy<ListedApp> { stamp(it) <= 0L }
    if (!ascending) {
        secondary = secondary.reversed()
    }
    // Name order breaks ties between equal stamps, including among all the zero-stamp apps.
    return primary.then(secondary).then(byName)
}
