/*
 * Zero-argument bound reference that calls foldMinimum on the captured SettingsModel receiver
 * whenever it is invoked.
 */
package io.github.tordeno.NotyIsFolded.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsFoldMinimumRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, SettingsModel::class.java, "foldMinimum", "foldMinimum()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as SettingsModel).foldMinimum()
    }
}
