/*
 * Defines the notices the UI shows: a folded-channel count or a message.
 */
package io.github.tordeno.NotyIsFolded.ui

sealed interface AppNotice {
    data class ChannelsFolded(val count: Int) : AppNotice
    data class Message(val text: Int) : AppNotice
}
