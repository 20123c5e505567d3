/*
 * Sort orders for a list, each with a string label; time marks every order except NAME.
 */
package io.github.tordeno.NotyIsFolded.ui

import io.github.tordeno.NotyIsFolded.R

enum class AppSort(val label: Int, val time: Boolean = false) {
    NAME(R.string.sort_name),
    LAST_POST(R.string.sort_last_post, true),
    INSTALL(R.string.sort_install, true),
    UPDATE(R.string.sort_update, true),
}
