/*
 * Stand-in for the miuix library's cascading dropdown menu (top.yukonga.miuix.kmp.menu), which no
 * registry here serves: an icon that opens the entry's items; an item with children opens them in
 * its place, and any other item runs onSelect and closes the menu.
 */
package top.yukonga.miuix.kmp.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import top.yukonga.miuix.kmp.basic.DropdownColors
import top.yukonga.miuix.kmp.basic.DropdownEntry
import top.yukonga.miuix.kmp.basic.DropdownItem
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun OverlayIconCascadingDropdownMenu(
    entry: DropdownEntry,
    colors: DropdownColors,
    height: Dp,
    width: Dp,
    icon: @Composable () -> Unit,
) {
    var shown by remember { mutableStateOf<List<DropdownItem>?>(null) }
    IconButton(onClick = { shown = entry.items }, modifier = Modifier.size(width, height)) { icon() }
    val items = shown ?: return
    Popup(Alignment.TopEnd, onDismissRequest = { shown = null }, properties = PopupProperties(focusable = true)) {
        Column(Modifier.clip(RoundedCornerShape(16.dp)).background(colors.containerColor)) {
            items.forEach { item ->
                val color = when {
                    !item.enabled -> colors.disabledContentColor
                    item.selected -> colors.selectedContentColor
                    else -> colors.contentColor
                }
                Row(
                    Modifier.clickable(item.enabled) {
                        if (item.children.isNotEmpty()) {
                            shown = item.children
                        } else {
                            shown = null
                            item.onSelect()
                        }
                    }.padding(horizontal = 20.dp, vertical = 14.dp),
                ) {
                    Column(Modifier.weight(1f, fill = false)) {
                        Text(item.text, color = color)
                        item.summary?.let { Text(it, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.body2) }
                    }
                    if (item.selected) Text(" ✓", color = color)
                }
            }
        }
    }
}
