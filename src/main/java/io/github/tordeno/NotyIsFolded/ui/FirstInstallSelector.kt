/*
 * Reads an app's firstInstall value, for use as a sort or comparison key.
 */
package io.github.tordeno.NotyIsFolded.ui

private class FirstInstallSelector : (ListedApp) -> Long {
    override fun invoke(app: ListedApp) = app.firstInstall
}
