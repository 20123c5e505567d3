/*
 * Zero-argument bound reference that calls refresh on the captured SettingsModel receiver each
 * time it is invoked.
 */
package io.github.tordeno.NotyIsFolded.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsRefreshRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, SettingsModel::class.java, "refresh", "refresh()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as SettingsModel).refresh()
    }
}
