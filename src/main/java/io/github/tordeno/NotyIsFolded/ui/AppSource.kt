/*
 * Source filter options, all, system or user, each with a string label.
 */
package io.github.tordeno.NotyIsFolded.ui

import io.github.tordeno.NotyIsFolded.R

enum class AppSource(val label: Int) {
    ALL(R.string.source_all),
    SYSTEM(R.string.source_system),
    USER(R.string.source_user),
}
