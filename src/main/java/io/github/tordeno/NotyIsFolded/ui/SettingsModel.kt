/*
 * Holds the settings screen's state as Compose-observable fields and connects it to
 * SystemUiBridge. At creation it restores saved preferences from LocalPreferences and then starts
 * the bridge. Outgoing work goes through request() and save(); when the bridge accepts it, the
 * current message and the icon store's in-flight state are cleared. Results come back through
 * onResult, which merges post history, rebuilds the app or channel lists or folds rules, and then
 * asks for more icons. Backup export and import run on the IO dispatcher one at a time, and a
 * restore writes rules through the bridge before applying local preferences.
 */
package io.github.tordeno.NotyIsFolded.ui

import android.app.Application
import android.app.LocaleManager
import android.net.Uri
import android.os.Bundle
import android.os.LocaleList
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import io.github.tordeno.NotyIsFolded.R
import io.github.tordeno.NotyIsFolded.bridge.Wire

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsModel(app: Application) : AndroidViewModel(app) {
    private val local = LocalPreferences(app)
    /**
     * Null means the app list is showing; otherwise it chooses what refresh() asks for and which
     * app row a channel result updates.
     */
    private var selectedPackage: String? = null
    var apps by mutableStateOf<List<ListedApp>>(emptyList())
        private set
    var channels by mutableStateOf<List<ListedChannel>>(emptyList())
        private set
    var rules by mutableStateOf<Map<String, Wire.Rule>>(emptyMap())
        private set
    var seen by mutableStateOf(emptySet<String>())
        private set
    var filterSeen by mutableStateOf(false)
        private set
    var appSort by mutableStateOf(AppSort.NAME)
        private set
    var appSource by mutableStateOf(AppSource.ALL)
        private set
    var ascending by mutableStateOf(true)
        private set
    var lastPosts by mutableStateOf<Map<String, Long>>(emptyMap())
        private set
    var message by mutableStateOf<Int?>(null)
        private set
    var notice by mutableStateOf<AppNotice?>(null)
        private set
    internal var restorePreview by mutableStateOf<RestorePreview?>(null)
        private set
    var backupBusy by mutableStateOf(false)
        private set
    private val resolver = app.contentResolver
    private val locales = app.getSystemService(LocaleManager::class.java)!!
    var themeMode by mutableStateOf(AppThemeMode.SYSTEM)
        private set
    var monetColors by mutableStateOf(false)
        private set

    private val iconStore = AppIconStore()
    /**
     * Bridge callbacks feed state back in: new rules replace the map and trigger a refresh, and
     * icon replies may send the next request only while the bridge is ready and idle.
     */
    private val bridge: SystemUiBridge = SystemUiBridge(
        onRulesLoaded = { rules = it; refresh() },
        onResult = ::onResult,
        onIcons = {
            iconStore.onReply(it, ready && busy == null, bridge::sendIconRequest)
        },
        onDisconnected = iconStore::clearInFlight,
        onError = { result, error ->
            if (error != null) showError(result, error) else message = result
            requestIcons()
        }
    )

    /**
     * Saved values are copied into the observable fields before the bridge is started.
     */
    init {
        val loaded = local.load()
        seen = loaded.seen
        filterSeen = loaded.filterSeen
        appSort = loaded.appSort
        appSource = loaded.appSource
        ascending = loaded.ascending
        lastPosts = loaded.lastPosts
        themeMode = loaded.themeMode
        monetColors = loaded.monetColors
        bridge.start()
    }

    /**
     * Across this class, busy == null is treated as "no bridge operation pending" and gates
     * refreshes, resets, restores and icon requests.
     */
    val busy get() = bridge.busy
    val connected get() = bridge.connected
    val ready get() = bridge.ready
    val restarting get() = bridge.restarting

    override fun onCleared() {
        bridge.close()
        iconStore.close()
    }

    fun refresh() = request(if (selectedPackage == null) "apps" else "channels", selectedPackage)
    /**
     * Reopening the same package only refreshes, and only when idle; a different package clears
     * the old channel list first so it is not shown under the new app.
     */
    fun open(pkg: String) {
        if (selectedPackage == pkg) {
            if (busy == null) refresh()
            return
        }
        selectedPackage = pkg
        channels = emptyList()
        request("channels", pkg)
    }
    /**
     * Cancels any pending channel request and reloads the app list only if it is empty and the
     * bridge is connected.
     */
    fun closeApp() { if (selectedPackage != null) { selectedPackage = null; bridge.cancelChannelRequest(); message = null; if (apps.isEmpty() && connected) request("apps") } }
    fun setTheme(mode: AppThemeMode) { themeMode = mode; local.saveTheme(mode) }
    fun setMonet(enabled: Boolean) { monetColors = enabled; local.saveMonet(enabled) }
    fun toggleFilter(value: Boolean) { filterSeen = value; local.saveFilterSeen(value); if (value && ready && busy == null) refresh() }
    /**
     * Picking the current sort again does nothing, which keeps the chosen direction; a new
     * time-based sort starts descending and any other starts ascending.
     */
    fun setSort(sort: AppSort) { if (sort != appSort) { appSort = sort; ascending = !sort.time; local.saveSort(sort, ascending) } }
    fun setSortDirection(value: Boolean) { ascending = value; local.saveAscending(value) }
    fun setSource(source: AppSource) { appSource = source; local.saveSource(source) }
    fun icon(pkg: String) = iconStore.get(pkg)
    fun showIcons(packages: List<String>, size: Int) { iconStore.show(packages, size); requestIcons() }
    fun clearNotice(shown: AppNotice) { if (notice === shown) notice = null }

    /**
     * SYSTEM is stored by removing the key, so the map holds only overrides.
     */
    fun setRule(channel: ListedChannel, rule: Wire.Rule) {
        save(rules.toMutableMap().apply { if (rule == Wire.Rule.SYSTEM) remove(channel.key) else put(channel.key, rule) })
    }

    fun foldMinimum() = request("minimum")

    /**
     * With pkg null any stored rule qualifies; otherwise only keys whose Wire.packageOf equals pkg
     * count.
     */
    fun canResetRules(pkg: String? = null): Boolean = connected && busy == null &&
        rules.keys.any { pkg == null || Wire.packageOf(it) == pkg }

    fun resetRules(pkg: String? = null) {
        if (!canResetRules(pkg)) return
        val remaining = if (pkg == null) emptyMap() else rules.filterKeys { Wire.packageOf(it) != pkg }
        // The notice appears only if the bridge accepted the write.
        if (save(remaining)) notice = AppNotice.Message(R.string.channel_rules_reset)
    }

    fun exportBackup(uri: Uri, checksum: Boolean) {
        if (!connected) {
            notice = AppNotice.Message(R.string.error_connect_lsposed)
            return
        }
        // Rules and preferences are captured now, on the calling thread, so the IO work exports a
        // fixed snapshot.
        val exportRules = rules
        val preferences = BackupPreferences(
            theme = themeMode,
            monetColors = monetColors,
            filterSeen = filterSeen,
            sort = appSort,
            ascending = ascending,
            source = appSource,
            languageTags = locales.applicationLocales.toLanguageTags()
        )
        runBackupIo(R.string.backup_export_failed) {
            withContext(Dispatchers.IO) { SettingsBackup.export(resolver, uri, exportRules, preferences, checksum) }
            notice = AppNotice.Message(R.string.backup_exported)
        }
    }

    /**
     * Exceptions become backup_read_failed through runBackupIo, while a null result from
     * SettingsBackup.import becomes backup_invalid.
     */
    fun importBackup(uri: Uri) = runBackupIo(R.string.backup_read_failed) {
        restorePreview = withContext(Dispatchers.IO) { SettingsBackup.import(resolver, uri) }
        if (restorePreview == null) notice = AppNotice.Message(R.string.backup_invalid)
    }

    fun cancelRestore() { restorePreview = null }

    fun restoreBackup() {
        val restore = restorePreview ?: return
        // The preview is cleared before saving, so the pending restore is dropped even when the
        // write fails.
        if (!connected || busy != null || backupBusy) return
        cancelRestore()
        // Rules go first; if the bridge refuses them, no local preference or locale is changed.
        if (!save(restore.rules)) {
            message = null
            notice = AppNotice.Message(R.string.backup_restore_failed)
            return
        }
        val preferences = restore.preferences
        local.applyBackup(preferences)
        themeMode = preferences.theme
        monetColors = preferences.monetColors
        filterSeen = preferences.filterSeen
        appSort = preferences.sort
        ascending = preferences.ascending
        appSource = preferences.source
        notice = AppNotice.Message(R.string.backup_restored)
        // The locale list is compared first so an unchanged list is not assigned again.
        val locales = LocaleList.forLanguageTags(preferences.languageTags)
        if (this.locales.applicationLocales != locales) this.locales.applicationLocales = locales
    }

    // Runs one backup file operation at a time; failures become a notice instead of a crash.
    private fun runBackupIo(failure: Int, action: suspend () -> Unit) {
        if (backupBusy) return
        backupBusy = true
        viewModelScope.launch {
            // Cancellation is rethrown so it is not reported as a failed file operation, and
            // finally clears backupBusy on every outcome.
            try { action() } catch (error: CancellationException) { throw error } catch (error: Exception) {
                Log.w("NotyIsFolded", "Backup file operation failed", error)
                notice = AppNotice.Message(failure)
            } finally { backupBusy = false }
        }
    }

    fun restartSystemUi() {
        // Local state is only reset when the bridge reports that the restart was issued.
        if (!bridge.restartSystemUi()) return
        message = null
        iconStore.clearInFlight()
    }

    /**
     * On refusal nothing local changes and false is returned; on success a copy of the map becomes
     * the new rules.
     */
    private fun save(changed: Map<String, Wire.Rule>): Boolean {
        if (!bridge.writeRules(changed)) return false
        message = null
        rules = changed.toMap()
        return true
    }

    /**
     * A refused request leaves the message and the in-flight icon state as they were.
     */
    private fun request(operation: String, packageName: String? = null) {
        if (!bridge.sendRequest(operation, packageName)) return
        message = null
        iconStore.clearInFlight()
    }

    private fun onResult(operation: String, data: Bundle, restarted: Boolean) {
        mergeHistory(data)
        when (operation) {
            "apps" -> {
                // Last-update times from before and after the reload let the icon store invalidate
                // icons of packages whose lastUpdate changed, for example 100 becoming 250.
                val previous = apps.associate { it.pkg to it.lastUpdate }
                apps = rows(data).map { ListedApp(
                    it.getString("package").orEmpty(), it.getString("name").orEmpty(),
                    it.getStringArrayList("registered_channels").orEmpty()
                        .mapTo(linkedSetOf()) { id -> Wire.channelKey(0, it.getString("package").orEmpty(), id) },
                    it.getBoolean("system_app"), it.getLong("first_install"), it.getLong("last_update")
                ) }
                val changed = apps.associate { it.pkg to it.lastUpdate }
                iconStore.invalidateChanged(previous, changed)
                if (restarted) notice = AppNotice.Message(R.string.system_ui_restarted)
            }
            "channels" -> {
                channels = rows(data).map { ListedChannel(it.getString("id").orEmpty(), it.getString("name").orEmpty(), it.getString("key").orEmpty(), it.getInt("importance")) }
                // The selected app's channel set is replaced with the keys just listed, so that
                // row matches the fresh channel data.
                val registered = channels.mapTo(linkedSetOf()) { it.key }
                apps = apps.map { if (it.pkg == selectedPackage) it.copy(channelKeys = registered) else it }
            }
            "minimum" -> {
                val folded = data.getStringArrayList("entries").orEmpty()
                // Returned channels are set to FOLD, overriding existing rules; if all three of
                // three returned keys were already FOLD, the map is unchanged, nothing is written,
                // and the notice still reports 3.
                val updated = rules + folded.associateWith { Wire.Rule.FOLD }
                if (updated == rules || save(updated)) notice = AppNotice.ChannelsFolded(folded.size)
            }
        }
        requestIcons()
    }

    // Adds newly observed channels and only post times newer than the known ones.
    private fun mergeHistory(data: Bundle) {
        val observed = data.getStringArrayList("observed_channels").orEmpty().filter { it !in seen }.toSet()
        val bundle = data.getBundle("last_posts")
        val updates = bundle?.keySet().orEmpty().mapNotNull { key ->
            val timestamp = bundle?.getLong(key) ?: 0L
            if (timestamp > (lastPosts[key] ?: 0L)) key to timestamp else null
        }.toMap()
        if (observed.isEmpty() && updates.isEmpty()) return
        if (observed.isNotEmpty()) seen = seen + observed
        if (updates.isNotEmpty()) lastPosts = lastPosts + updates
        // The full seen set is passed only when new channels appeared, otherwise null, alongside
        // just the newer post times.
        local.mergeHistory(seen.takeIf { observed.isNotEmpty() }, updates)
    }

    /**
     * Icons are only requested while the bridge is ready and no operation is pending.
     */
    private fun requestIcons() = iconStore.requestNext(ready && busy == null, bridge::sendIconRequest)

    /**
     * The message holds the string resource id, while the log gets the resolved text and the
     * exception.
     */
    private fun showError(text: Int, error: Exception) {
        Log.e("NotyIsFolded", getApplication<Application>().getString(text), error)
        message = text
    }

    /**
     * A missing entries list yields an empty list, so a result with no rows clears the list it
     * updates.
     */
    private fun rows(data: Bundle) = data.getParcelableArrayList("entries", Bundle::class.java).orEmpty()
}
