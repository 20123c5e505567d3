/*
 * Stand-in for the miuix library's OverlayDialog (top.yukonga.miuix.kmp.overlay), which no registry
 * here serves: a dialog shown while show is true, with a title, a summary and the caller's content.
 */
package top.yukonga.miuix.kmp.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun OverlayDialog(
    show: Boolean,
    title: String? = null,
    summary: String? = null,
    onDismissRequest: () -> Unit,
    onDismissFinished: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    var wasShown by remember { mutableStateOf(false) }
    LaunchedEffect(show) {
        // This stub has no exit animation, so onDismissFinished runs as soon as show turns false;
        // the miuix dialog calls it only once its dismiss animation has finished.
        if (!show && wasShown) onDismissFinished?.invoke()
        wasShown = show
    }
    if (!show) return
    Dialog(onDismissRequest) {
        Column(
            Modifier.clip(RoundedCornerShape(24.dp)).background(MiuixTheme.colorScheme.surface).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            title?.let { Text(it, style = MiuixTheme.textStyles.title2) }
            summary?.let { Text(it, color = MiuixTheme.colorScheme.onSurfaceVariantSummary) }
            content()
        }
    }
}
