/*
 * Presents the strings in source as a Kotlin Grouping, so eachCount, fold or aggregate can bucket
 * them under the key that Wire.packageOf returns.
 */
package io.github.tordeno.NotyIsFolded.ui

import io.github.tordeno.NotyIsFolded.bridge.Wire

import kotlin.collections.Grouping

// Groups channel keys by the package they belong to.
internal class PackageGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = Wire.packageOf(element)
}
