/*
 * Groups theme, sort, filter, source and language settings into one serializable record.
 */
package io.github.tordeno.NotyIsFolded.ui

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires every property type to be serializable too.
 */
@Serializable
data class BackupPreferences(
    val theme: AppThemeMode,
    val monetColors: Boolean,
    val filterSeen: Boolean,
    val sort: AppSort,
    val ascending: Boolean,
    val source: AppSource,
    val languageTags: String,
)
