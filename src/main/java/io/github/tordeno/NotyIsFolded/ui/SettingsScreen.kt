/*
 * Builds the settings subpage. SettingsScreen wraps SettingsPage in a titled Subpage with a back
 * action. SettingsPage lays out appearance, channel, backup and app sections in a scrolling list
 * that reads all its state from SettingsModel. Export runs in this order: the row opens a
 * confirmation dialog, the dialog launches the system create-document picker, and the chosen URI
 * goes to model.exportBackup together with the checksum switch value. Import opens a document
 * picker and hands the URI to model.importBackup. A restore dialog appears whenever
 * model.restorePreview is non-null, and its buttons call restoreBackup or cancelRestore.
 */
package io.github.tordeno.NotyIsFolded.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import io.github.tordeno.NotyIsFolded.R
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic

@Composable
fun SettingsScreen(model: SettingsModel, onBack: () -> Unit, onAbout: () -> Unit) =
    Subpage(stringResource(R.string.settings), onBack) { padding, scroll ->
        SettingsPage(model, padding, scroll, onAbout)
    }

@Composable
private fun SettingsPage(
    model: SettingsModel,
    padding: PaddingValues,
    scroll: ScrollBehavior,
    onAbout: () -> Unit,
) {
    // These flags use rememberSaveable, so an open dialog and the switch position survive activity
    // recreation, such as a rotation.
    var confirmReset by rememberSaveable { mutableStateOf(false) }
    var confirmExport by rememberSaveable { mutableStateOf(false) }
    // This defaults to true. The backup callback reads the value when the picker returns, so
    // whatever the export dialog's switch holds at that moment reaches exportBackup.
    var exportChecksum by rememberSaveable { mutableStateOf(true) }
    // The picker returns null when the user cancels it, and in that case nothing is exported.
    val backup = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri -> uri?.let { model.exportBackup(it, exportChecksum) } }
    // A cancelled picker yields null here too, and importBackup is then never called.
    val restore = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> uri?.let(model::importBackup) }
    // This is read once per composition and passed to both the reset button and the reset dialog,
    // so the two always agree on whether a reset is allowed.
    val canReset = model.canResetRules()
    // overScrollVertical draws the overscroll effect, so the list's built-in effect is switched
    // off below with overscrollEffect = null.
    LazyColumn(
        modifier = Modifier.fillMaxSize()
            .scrollEndHaptic()
            .overScrollVertical()
            .nestedScroll(scroll.nestedScrollConnection),
        contentPadding = listContentPadding(padding),
        verticalArrangement = Arrangement.spacedBy(LayoutTokens.spacing),
        overscrollEffect = null,
    ) {
        item {
            SectionTitle(stringResource(R.string.appearance))
            Card(Modifier.fillMaxWidth()) {
                Column {
                    AppearancePreferences(
                        model.themeMode,
                        model.monetColors,
                        model::setTheme,
                        model::setMonet,
                    )
                }
            }
        }
        item {
            SectionTitle(stringResource(R.string.channels))
            Card(Modifier.fillMaxWidth()) {
                Column {
                    // The fold button is enabled only when the model is ready and no task is
                    // running (busy == null). While the "minimum" task runs, the summary shows the
                    // loading text instead.
                    BasicComponent(
                        title = stringResource(R.string.minimum_channels),
                        summary = if (model.busy == "minimum") {
                            stringResource(R.string.loading_channels)
                        } else {
                            stringResource(R.string.fold_minimum_channels_summary, 1)
                        },
                        endActions = {
                            TextButton(
                                text = stringResource(R.string.fold_minimum_channels),
                                onClick = model::foldMinimum,
                                modifier = Modifier.minimumTouchTarget(),
                                enabled = model.ready && model.busy == null,
                            )
                        },
                    )
                    PreferenceDivider()
                    // Tapping reset only sets confirmReset. The actual resetRules call happens
                    // from the dialog's confirm action.
                    BasicComponent(
                        title = stringResource(R.string.reset_all_channels),
                        endActions = {
                            TextButton(
                                text = stringResource(R.string.reset_channels),
                                onClick = { confirmReset = true },
                                modifier = Modifier.minimumTouchTarget(),
                                enabled = canReset,
                            )
                        },
                    )
                }
            }
        }
        item {
            SectionTitle(stringResource(R.string.backup_and_restore))
            Card(Modifier.fillMaxWidth()) {
                Column {
                    // Export needs a connection. When disconnected, the row is disabled and its
                    // summary shows the connection error. It is also disabled while backupBusy is
                    // true.
                    ArrowPreference(
                        title = stringResource(R.string.backup_export),
                        summary = if (model.connected) {
                            null
                        } else {
                            stringResource(R.string.error_connect_lsposed)
                        },
                        onClick = { confirmExport = true },
                        enabled = model.connected && !model.backupBusy,
                    )
                    PreferenceDivider()
                    // Import does not require a connection and is blocked only while backupBusy is
                    // true. The picker accepts JSON, plain text and octet-stream, so a backup
                    // saved under a different type can still be selected.
                    ArrowPreference(
                        title = stringResource(R.string.backup_import),
                        onClick = {
                            restore.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                        },
                        enabled = !model.backupBusy,
                    )
                }
            }
        }
        item {
            SectionTitle(stringResource(R.string.apps))
            Card(Modifier.fillMaxWidth()) {
                Column {
                    AppLanguagePreference()
                    PreferenceDivider()
                    ArrowPreference(stringResource(R.string.about), onClick = onAbout)
                }
            }
        }
        // The model's message is shown as a list item only once the model is ready. Before that,
        // ConnectionMessage below receives the same message.
        model.message?.takeIf { model.ready }?.let {
            item { EmptyMessage(stringResource(it)) }
        }
        // The connection prompt with its reconnect action appears only when the model is not ready
        // and idle. While a task runs, neither message item is shown.
        if (!model.ready && model.busy == null) {
            item {
                ConnectionMessage(model.message, model.connected, false, model::refresh)
            }
        }
    }

    // The dialogs are composed after the LazyColumn at page level rather than as list items, so
    // they overlay the whole page.
    ResetRulesDialog(
        confirmReset,
        stringResource(R.string.reset_all_channels_title),
        stringResource(R.string.reset_all_channels_summary),
        canReset,
        { confirmReset = false },
        { model.resetRules() },
    )
    // Confirming first closes the dialog and then launches the create-document picker with a
    // suggested file name. The confirm button uses the same connected-and-not-busy condition as
    // the export row.
    ExportBackupDialog(
        confirmExport,
        exportChecksum,
        model.connected && !model.backupBusy,
        onChecksumChange = { exportChecksum = it },
        onDismiss = { confirmExport = false },
        onConfirm = {
            confirmExport = false
            backup.launch("NotyIsFolded-backup.json")
        },
    )
    // canRestore additionally requires busy == null, so a restore cannot start while any other
    // model task is running.
    RestoreBackupDialog(
        preview = model.restorePreview,
        connected = model.connected,
        canRestore = model.connected && model.busy == null && !model.backupBusy,
        onDismiss = model::cancelRestore,
        onConfirm = model::restoreBackup,
    )
}

@Composable
private fun ExportBackupDialog(
    show: Boolean,
    includeChecksum: Boolean,
    enabled: Boolean,
    onChecksumChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) = OverlayDialog(
    show = show,
    title = stringResource(R.string.backup_export),
    summary = stringResource(R.string.backup_export_summary),
    onDismissRequest = onDismiss,
) {
    // The switch writes straight back to exportChecksum in SettingsPage, so this dialog holds no
    // state of its own.
    SwitchPreference(
        checked = includeChecksum,
        onCheckedChange = onChecksumChange,
        title = stringResource(R.string.backup_include_checksum),
        colors = preferenceSwitchColors(MiuixTheme.colorScheme.background),
    )
    DialogActions(
        stringResource(R.string.backup_export),
        enabled,
        onDismiss,
        onConfirm,
    )
}

@Composable
private fun RestoreBackupDialog(
    preview: RestorePreview?,
    connected: Boolean,
    canRestore: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Keeps the last preview shown while the dialog animates out.
    var visiblePreview by remember { mutableStateOf<RestorePreview?>(null) }
    // LaunchedEffect runs after composition. On the first frame with a new preview, visiblePreview
    // still holds the old value, so the next line prefers the live preview to cover that frame.
    LaunchedEffect(preview) { preview?.let { visiblePreview = it } }
    val contentPreview = preview ?: visiblePreview
    // A null checksum falls back to the absent text. For example, MATCH gives
    // backup_checksum_matches, and both ABSENT and null give backup_checksum_absent.
    val checksumText = when (contentPreview?.checksum) {
        BackupChecksum.MATCH -> R.string.backup_checksum_matches
        BackupChecksum.MISMATCH -> R.string.backup_checksum_mismatch
        BackupChecksum.ABSENT -> R.string.backup_checksum_absent
        null -> R.string.backup_checksum_absent
    }
    // The summary joins its non-null lines with newlines. For example, a mismatch while
    // disconnected gives three lines: the mismatch text, the replace warning and the connection
    // error; when connected, the last line is dropped. onDismissFinished clears visiblePreview
    // only if no new preview arrived during the exit animation, so a quick reopen is not blanked.
    OverlayDialog(
        show = preview != null,
        title = stringResource(R.string.backup_restore_title),
        summary = listOfNotNull(
            stringResource(checksumText),
            stringResource(R.string.backup_replace_summary),
            if (connected) null else stringResource(R.string.error_connect_lsposed),
        ).joinToString("\n"),
        onDismissRequest = onDismiss,
        onDismissFinished = { if (preview == null) visiblePreview = null },
    ) {
        // The confirm label becomes the restore-anyway text on a checksum mismatch and is the
        // plain restore text otherwise.
        DialogActions(
            stringResource(
                if (contentPreview?.checksum == BackupChecksum.MISMATCH) {
                    R.string.backup_restore_anyway
                } else {
                    R.string.backup_restore
                },
            ),
            canRestore,
            onDismiss,
            onConfirm,
        )
    }
}
