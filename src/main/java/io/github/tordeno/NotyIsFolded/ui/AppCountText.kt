/*
 * Shows a plural-aware count of configured channels inside a row.
 */
package io.github.tordeno.NotyIsFolded.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource

import io.github.tordeno.NotyIsFolded.R

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

internal class AppCountText(
    private val count: Int?,
) {
    @Composable
    fun RowScope.Content() {
        // A null count renders nothing, while zero still renders, using whatever plural form the
        // resources define for 0.
        if (count != null) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            Text(
                text = pluralStringResource(R.plurals.configured_channel_count, count, count),
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            )
        }
    }
}
