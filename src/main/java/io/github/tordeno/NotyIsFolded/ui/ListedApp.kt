/*
 * Describes one app row: its package, name, channel key set, system flag and two timestamps.
 */
package io.github.tordeno.NotyIsFolded.ui

data class ListedApp(
    val pkg: String,
    val name: String,
    val channelKeys: Set<String>,
    val systemApp: Boolean,
    val firstInstall: Long,
    val lastUpdate: Long,
)
