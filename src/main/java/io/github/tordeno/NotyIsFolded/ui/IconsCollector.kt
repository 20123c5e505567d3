/*
 * Passes every list a flow emits to the model's showIcons call, along with the fixed iconPixels
 * size.
 */
package io.github.tordeno.NotyIsFolded.ui

import kotlinx.coroutines.flow.FlowCollector

private class IconsCollector(
    private val model: SettingsModel,
    private val iconPixels: Int,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) = model.showIcons(value, iconPixels)
}
