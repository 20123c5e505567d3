/*
 * Builds the About page. AboutScreen wraps AboutPage in a Subpage, which supplies the title, the
 * back action, the content padding and the scroll behavior. AboutPage renders one lazy list with
 * three items: a header with the app icon, name, version and description; a card linking to the
 * license and the source repository; and a card listing openSourceLibraries. Each link row hands
 * its target to the platform URI handler on click. The only remembered state is the rasterized
 * icon bitmap.
 */
package io.github.tordeno.NotyIsFolded.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.core.graphics.drawable.toBitmap
import io.github.tordeno.NotyIsFolded.R
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic

/**
 * Shown as the row value and also appended to the repository host to form the link, so editing it
 * changes both the label and the target.
 */
private const val SOURCE_REPOSITORY = "example-dev/NotyIsFolded"

/**
 * Each Triple is destructured below as name, license and URL, and list order is display order, so
 * adding an entry needs no other change.
 */
private val openSourceLibraries = listOf(
    Triple("Miuix", "Apache-2.0", "https://github.com/compose-miuix-ui/miuix/blob/v0.9.4/LICENSE"),
    Triple("libxposed API", "Apache-2.0", "https://github.com/libxposed/api/blob/master/LICENSE"),
    Triple("libxposed Service", "Apache-2.0", "https://github.com/libxposed/service/blob/master/LICENSE"),
    Triple(
        "AndroidX",
        "Apache-2.0",
        "https://android.googlesource.com/platform/frameworks/support/+/androidx-main/LICENSE.txt",
    ),
    Triple("MaterialKolor", "MIT / Apache-2.0", "https://github.com/jordond/MaterialKolor/tree/5.0.1#license"),
)

/** About page with project license, source repository, and open source libraries. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // The lambda receives Subpage's padding and scroll behavior, and AboutPage applies both so the
    // list clears the title bar and drives its collapse.
    Subpage(title = stringResource(R.string.about), onBack = onBack) { padding, scroll ->
        AboutPage(padding, scroll)
    }
}

/**
 * Creates no scaffold of its own and uses the padding and scroll behavior the caller passes in.
 */
@Composable
internal fun AboutPage(
    padding: PaddingValues,
    scroll: ScrollBehavior,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val iconSize = LayoutTokens.aboutLogoSize
    // Converts the dp logo size to whole pixels for the current density; for example, 64 dp at
    // density 3.0 gives 192 px.
    val iconPixels = LocalDensity.current.run { iconSize.roundToPx() }
    // Keyed on context and pixel size, so the icon is rasterized once and redrawn only when the
    // density changes the pixel size.
    val iconBitmap = remember(context, iconPixels) {
        // Draws the installed app icon into a square bitmap exactly iconPixels wide, so Image
        // shows it at native resolution instead of scaling a default-size raster.
        context.packageManager.getApplicationIcon(context.applicationInfo)
            .toBitmap(iconPixels, iconPixels)
            .asImageBitmap()
    }

    // The nested scroll connection lets list scrolling collapse the subpage title bar, and the
    // other two modifiers add the library's edge effects.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .scrollEndHaptic()
            .overScrollVertical()
            .nestedScroll(scroll.nestedScrollConnection),
        contentPadding = listContentPadding(padding),
        verticalArrangement = Arrangement.spacedBy(LayoutTokens.spacing),
    ) {
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(LayoutTokens.contentPadding),
                verticalArrangement = Arrangement.spacedBy(LayoutTokens.spacing),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The null content description marks the icon as decorative, since the app name
                // text directly below already labels it.
                Image(
                    bitmap = iconBitmap,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                )
                Text(stringResource(R.string.app_name), style = MiuixTheme.textStyles.title2)
                // The version name and code are literal format arguments to app_version, so they
                // do not follow the build's version values.
                Text(
                    stringResource(R.string.app_version, "0.1.12", 13),
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                )
                Text(
                    stringResource(R.string.module_description),
                    textAlign = TextAlign.Center,
                )
            }
        }

        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column {
                    ArrowPreference(
                        title = stringResource(R.string.app_license),
                        value = "GPL-3.0-or-later",
                        onClick = { uriHandler.openUri("https://www.gnu.org/licenses/gpl-3.0.html") },
                    )
                    PreferenceDivider()
                    ArrowPreference(
                        title = stringResource(R.string.source_code),
                        value = SOURCE_REPOSITORY,
                        onClick = { uriHandler.openUri("https://github.com/$SOURCE_REPOSITORY") },
                    )
                }
            }
        }

        item {
            // The title and its card share one lazy item, so the list spacing falls around the
            // pair and not between them.
            SectionTitle(stringResource(R.string.open_source_components))
            Card(modifier = Modifier.fillMaxWidth()) {
                Column {
                    // The index > 0 check puts dividers only between rows; five entries give four
                    // dividers and none above the first row.
                    openSourceLibraries.forEachIndexed { index, (name, license, url) ->
                        if (index > 0) PreferenceDivider()
                        ArrowPreference(
                            title = name,
                            value = license,
                            onClick = { uriHandler.openUri(url) },
                        )
                    }
                }
            }
        }
    }
}
