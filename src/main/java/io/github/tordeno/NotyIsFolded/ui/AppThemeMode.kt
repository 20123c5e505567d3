/*
 * Theme choices with string labels. colorScheme pairs each choice with the Monet flag, giving six
 * Miuix color scheme modes.
 */
package io.github.tordeno.NotyIsFolded.ui

import io.github.tordeno.NotyIsFolded.R
import top.yukonga.miuix.kmp.theme.ColorSchemeMode

enum class AppThemeMode(val label: Int) {
    SYSTEM(R.string.follow_system),
    LIGHT(R.string.theme_light),
    DARK(R.string.theme_dark);

    fun colorScheme(monet: Boolean): ColorSchemeMode = when (this) {
        SYSTEM -> if (monet) ColorSchemeMode.MonetSystem else ColorSchemeMode.System
        LIGHT -> if (monet) ColorSchemeMode.MonetLight else ColorSchemeMode.Light
        DARK -> if (monet) ColorSchemeMode.MonetDark else ColorSchemeMode.Dark
    }
}
