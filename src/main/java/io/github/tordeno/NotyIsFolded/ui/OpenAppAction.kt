/*
 * Binds one app to an open callback, so invoking it calls onOpen with that app.
 */
package io.github.tordeno.NotyIsFolded.ui

private class OpenAppAction(
    private val onOpen: (ListedApp) -> Unit,
    private val app: ListedApp,
) : () -> Unit {
    override fun invoke() = onOpen(app)
}
