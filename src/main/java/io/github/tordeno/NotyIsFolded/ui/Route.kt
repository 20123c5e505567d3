/*
 * Closed set of navigation destinations, each serializable so it can be encoded as a NavKey.
 */
package io.github.tordeno.NotyIsFolded.ui

import kotlinx.serialization.Serializable
import top.yukonga.miuix.kmp.nav.core.NavKey

@Serializable
sealed interface Route : NavKey {
    @Serializable data object Home : Route
    /**
     * As a data class, two Channels keys with equal pkg and name compare equal.
     */
    @Serializable data class Channels(val pkg: String, val name: String) : Route
    @Serializable data object Settings : Route
    @Serializable data object About : Route
}
