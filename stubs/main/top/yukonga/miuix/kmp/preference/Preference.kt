/*
 * Stand-in for the miuix library's preference rows (top.yukonga.miuix.kmp.preference), which no
 * registry here serves: a clickable row with an arrow, a switch row, and a row that opens a list of
 * choices.
 */
package top.yukonga.miuix.kmp.preference

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.BasicComponentColors
import top.yukonga.miuix.kmp.basic.BasicComponentDefaults
import top.yukonga.miuix.kmp.basic.DropdownColors
import top.yukonga.miuix.kmp.basic.DropdownDefaults
import top.yukonga.miuix.kmp.basic.SwitchColors
import top.yukonga.miuix.kmp.basic.SwitchDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun ArrowPreference(
    title: String,
    modifier: Modifier = Modifier,
    summary: String? = null,
    value: String? = null,
    startAction: (@Composable () -> Unit)? = null,
    endAction: (@Composable RowScope.() -> Unit)? = null,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
) = BasicComponent(title, modifier, summary, startAction = startAction, enabled = enabled, onClick = onClick, endActions = {
    endAction?.invoke(this)
    value?.let { Text(it, color = MiuixTheme.colorScheme.onSurfaceVariantSummary) }
    Text("›", color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
})

@Composable
fun SwitchPreference(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    title: String,
    summary: String? = null,
    colors: SwitchColors = SwitchDefaults.switchColors(),
    enabled: Boolean = true,
) = BasicComponent(
    title, Modifier.toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange), summary, enabled = enabled,
    endActions = {
        Box(
            Modifier.width(48.dp).clip(CircleShape)
                .background(if (checked) colors.checkedTrackColor else colors.uncheckedTrackColor).padding(4.dp),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            // The thumb jumps straight between the two ends in this stub, with no animation,
            // unlike the miuix switch, which slides it.
            Box(Modifier.size(20.dp).clip(CircleShape)
                .background(if (checked) colors.checkedThumbColor else colors.uncheckedThumbColor))
        }
    },
)

/** Shows the chosen item as its value; a tap opens every item, in a list that scrolls, and picking one reports its index. */
@Composable
fun OverlayDropdownPreference(
    items: List<String>,
    selectedIndex: Int,
    title: String,
    modifier: Modifier = Modifier,
    summary: String? = null,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    colors: DropdownColors = DropdownDefaults.dropdownColors(),
    enabled: Boolean = true,
    onSelectedIndexChange: (Int) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    BasicComponent(title, modifier, summary, titleColor, enabled = enabled, onClick = { open = true }, endActions = {
        Text(items.getOrElse(selectedIndex) { "" }, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
        if (open) Popup(Alignment.TopEnd, onDismissRequest = { open = false }, properties = PopupProperties(focusable = true)) {
            Column(Modifier.clip(RoundedCornerShape(16.dp)).background(colors.containerColor).verticalScroll(rememberScrollState())) {
                items.forEachIndexed { index, item ->
                    Text(
                        item,
                        Modifier.clickable {
                            open = false
                            onSelectedIndexChange(index)
                        }.padding(horizontal = 20.dp, vertical = 14.dp),
                        if (index == selectedIndex) colors.selectedContentColor else colors.contentColor,
                    )
                }
            }
        }
    })
}
