/*
 * Persists UI settings and per-channel history in a private SharedPreferences store, and rebuilds
 * them into one LocalUiState snapshot. Each save method writes its keys in a single edit batch.
 * load reads every key back and falls back to a default when a value is missing or unknown.
 * Last-post times are stored as one Long entry per package under a shared key prefix, so load
 * recovers them by scanning all entries.
 */
package io.github.tordeno.NotyIsFolded.ui

import android.content.Context
import androidx.core.content.edit

class LocalPreferences(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): LocalUiState {
        // A missing or unrecognised stored name falls back to NAME; theme and source below follow
        // the same rule.
        val sort = AppSort.entries.firstOrNull { it.name == prefs.getString(KEY_APP_SORT, null) } ?: AppSort.NAME
        // Only Long values under the prefix are kept; for example, "last_post:x" holding 5L
        // becomes "x" to 5.
        val lastPosts = prefs.all.mapNotNull { (key, value) ->
            if (key.startsWith(KEY_LAST_POST_PREFIX) && value is Long) {
                key.removePrefix(KEY_LAST_POST_PREFIX) to value
            } else {
                null
            }
        }.toMap()
        return LocalUiState(
            themeMode = AppThemeMode.entries.firstOrNull { it.name == prefs.getString(KEY_THEME_MODE, null) }
                ?: AppThemeMode.SYSTEM,
            monetColors = prefs.getBoolean(KEY_MONET_COLORS, false),
            filterSeen = prefs.getBoolean(KEY_FILTER_SEEN, false),
            appSort = sort,
            appSource = AppSource.entries.firstOrNull { it.name == prefs.getString(KEY_APP_SOURCE, null) }
                ?: AppSource.ALL,
            ascending = prefs.getBoolean(KEY_APP_ASCENDING, !sort.time),
            seen = prefs.getStringSet(KEY_SEEN_CHANNELS, emptySet()).orEmpty().toSet(),
            lastPosts = lastPosts
        )
    }

    fun saveTheme(mode: AppThemeMode) {
        prefs.edit { putString(KEY_THEME_MODE, mode.name) }
    }

    fun saveMonet(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_MONET_COLORS, enabled) }
    }

    fun saveFilterSeen(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_FILTER_SEEN, enabled) }
    }

    /**
     * Writes sort and direction in one batch.
     */
    fun saveSort(sort: AppSort, ascending: Boolean) {
        prefs.edit {
            putString(KEY_APP_SORT, sort.name)
            putBoolean(KEY_APP_ASCENDING, ascending)
        }
    }

    fun saveAscending(ascending: Boolean) {
        prefs.edit { putBoolean(KEY_APP_ASCENDING, ascending) }
    }

    fun saveSource(source: AppSource) {
        prefs.edit { putString(KEY_APP_SOURCE, source.name) }
    }

    /**
     * Restores only the settings keys; seen channels and last-post times are left as they are.
     */
    fun applyBackup(backup: BackupPreferences) {
        prefs.edit {
            putString(KEY_THEME_MODE, backup.theme.name)
            putBoolean(KEY_MONET_COLORS, backup.monetColors)
            putBoolean(KEY_FILTER_SEEN, backup.filterSeen)
            putString(KEY_APP_SORT, backup.sort.name)
            putBoolean(KEY_APP_ASCENDING, backup.ascending)
            putString(KEY_APP_SOURCE, backup.source.name)
        }
    }

    fun mergeHistory(seen: Set<String>?, newerPosts: Map<String, Long>) {
        // Returns early so that no edit is made when there is nothing to merge.
        if (seen == null && newerPosts.isEmpty()) return
        prefs.edit {
            if (seen != null) {
                // A non-null set replaces the stored seen set as a whole rather than adding to it,
                // while null keeps the stored set.
                putStringSet(KEY_SEEN_CHANNELS, seen)
            }
            // Each given package's timestamp overwrites any stored one, and packages absent from
            // the map keep their entries.
            newerPosts.forEach { (packageName, timestamp) ->
                putLong(KEY_LAST_POST_PREFIX + packageName, timestamp)
            }
        }
    }

    private companion object {
        const val PREFS_NAME = "local_ui"
        const val KEY_THEME_MODE = "theme_mode"
        const val KEY_MONET_COLORS = "monet_colors"
        const val KEY_FILTER_SEEN = "filter_seen"
        const val KEY_APP_SORT = "app_sort"
        const val KEY_APP_ASCENDING = "app_ascending"
        const val KEY_APP_SOURCE = "app_source"
        const val KEY_SEEN_CHANNELS = "seen_channels"
        const val KEY_LAST_POST_PREFIX = "last_post:"
    }
}
