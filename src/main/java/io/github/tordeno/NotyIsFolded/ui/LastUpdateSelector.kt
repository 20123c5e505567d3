/*
 * Reads an app's lastUpdate value, for use as a sort or comparison key.
 */
package io.github.tordeno.NotyIsFolded.ui

private class LastUpdateSelector : (ListedApp) -> Long {
    override fun invoke(app: ListedApp) = app.lastUpdate
}
