/*
 * Wraps expandSearch as a Boolean callback by binding the focus manager, the optional keyboard
 * controller and both mutable states, so a caller supplies only whether to expand.
 */
package io.github.tordeno.NotyIsFolded.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

private class ExpandSearchAction(
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val searchExpanded: MutableState<Boolean>,
    private val search: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(expand: Boolean) {
        expandSearch(focus, keyboard, searchExpanded, search, expand)
    }
}

/** The same collapse rule as HomeScreen's: collapsing drops focus, the keyboard and the query. */
private fun expandSearch(
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    searchExpanded: MutableState<Boolean>,
    search: MutableState<String>,
    expanded: Boolean,
) {
    searchExpanded.value = expanded
    if (!expanded) {
        focus.clearFocus()
        keyboard?.hide()
        search.value = ""
    }
}
