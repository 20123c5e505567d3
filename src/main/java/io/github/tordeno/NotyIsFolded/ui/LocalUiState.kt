/*
 * Immutable snapshot of the UI settings and history that LocalPreferences.load assembles.
 */
package io.github.tordeno.NotyIsFolded.ui

data class LocalUiState(
    val themeMode: AppThemeMode,
    val monetColors: Boolean,
    val filterSeen: Boolean,
    val appSort: AppSort,
    val appSource: AppSource,
    val ascending: Boolean,
    val seen: Set<String>,
    val lastPosts: Map<String, Long>
)
