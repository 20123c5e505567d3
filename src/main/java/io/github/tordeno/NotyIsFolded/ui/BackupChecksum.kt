/*
 * Three outcomes of a backup checksum: match, absent or mismatch.
 */
package io.github.tordeno.NotyIsFolded.ui

enum class BackupChecksum { MATCH, ABSENT, MISMATCH }
