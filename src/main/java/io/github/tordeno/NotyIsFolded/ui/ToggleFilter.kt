/*
 * Adapts the model's toggleFilter into a Boolean callback, passing the flag unchanged.
 */
package io.github.tordeno.NotyIsFolded.ui

private class ToggleFilter(private val model: SettingsModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = model.toggleFilter(enabled)
}
