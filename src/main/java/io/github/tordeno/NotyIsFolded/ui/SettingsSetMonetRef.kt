/*
 * Bound reference of arity one that forwards a Boolean to setMonet on the captured SettingsModel
 * receiver.
 */
package io.github.tordeno.NotyIsFolded.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsSetMonetRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, SettingsModel::class.java, "setMonet", "setMonet(Z)V", 0),
    (Boolean) -> Any? {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsModel).setMonet(enabled)
    }
}
