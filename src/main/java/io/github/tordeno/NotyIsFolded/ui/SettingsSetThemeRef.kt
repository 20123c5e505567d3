/*
 * Bound function reference that forwards one AppThemeMode argument to setTheme on the
 * SettingsModel it was created with.
 */
package io.github.tordeno.NotyIsFolded.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsSetThemeRef(receiver: Any) :
    FunctionReferenceImpl(
        1, receiver, SettingsModel::class.java, "setTheme",
        "setTheme(Lio/github/tordeno/NotyIsFolded/ui/AppThemeMode;)V", 0,
    ),
    (AppThemeMode) -> Any? {
    /**
     * The receiver is cast on each call, so a receiver that is not a SettingsModel fails here.
     */
    override fun invoke(mode: AppThemeMode) {
        (receiver as SettingsModel).setTheme(mode)
    }
}
