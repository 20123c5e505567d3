package io.github.tordeno.NotyIsFolded.ui

import io.github.tordeno.NotyIsFolded.bridge.Wire

/** 恢复前待确认的备份内容。 */
data class RestorePreview(
    val rules: Map<String, Wire.Rule>,
    val preferences: BackupPreferences,
    val checksum: BackupChecksum
)
