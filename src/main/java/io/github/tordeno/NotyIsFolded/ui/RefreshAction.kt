/*
 * Exposes the model's refresh as a no-argument callback for UI events.
 */
package io.github.tordeno.NotyIsFolded.ui

private class RefreshAction(
    private val model: SettingsModel,
) : () -> Unit {
    override fun invoke() = model.refresh()
}
