/*
 * Describes one channel entry with its id, title, key and importance level.
 */
package io.github.tordeno.NotyIsFolded.ui

data class ListedChannel(
    val id: String,
    val title: String,
    val key: String,
    val importance: Int,
)
