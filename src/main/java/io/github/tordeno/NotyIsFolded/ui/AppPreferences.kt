/*
 * Builds two settings groups: a theme dropdown with a wallpaper-colors switch, and an app-language
 * dropdown backed by the per-app locales of LocaleManager. The language dropdown puts "follow
 * system" first and the appLanguages entries after it, so every dropdown index is the list index
 * plus one. languageIndex maps the stored app locale back to a list position through a chain of
 * fallbacks. Choosing an item writes the matching tag back to LocaleManager.
 */
package io.github.tordeno.NotyIsFolded.ui

import android.app.LocaleManager
import android.content.res.Resources
import android.icu.text.NumberingSystem
import android.os.LocaleList
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import io.github.tordeno.NotyIsFolded.R
import java.util.Locale
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun AppearancePreferences(
    themeMode: AppThemeMode,
    monetColors: Boolean,
    onThemeChange: (AppThemeMode) -> Unit,
    onMonetChange: (Boolean) -> Unit,
) {
    // Items and selectedIndex both come from AppThemeMode.entries, so each ordinal lines up with
    // its label's position.
    OverlayDropdownPreference(
        items = AppThemeMode.entries.map { stringResource(it.label) },
        selectedIndex = themeMode.ordinal,
        title = stringResource(R.string.theme),
        colors = preferenceDropdownColors(),
        onSelectedIndexChange = { onThemeChange(AppThemeMode.entries[it]) },
    )
    PreferenceDivider()
    SwitchPreference(
        checked = monetColors,
        onCheckedChange = onMonetChange,
        title = stringResource(R.string.wallpaper_colors),
        summary = stringResource(R.string.wallpaper_colors_summary),
        colors = preferenceSwitchColors(background = MiuixTheme.colorScheme.surfaceContainer),
    )
}

/**
 * Tags are parsed into Locale objects once. The "nu" extension stays part of each Arabic Locale,
 * so the two Arabic rows compare unequal.
 */
private val appLanguages = listOf(
    "zh-Hans-CN" to "简体中文",
    "zh-Hant-HK" to "繁體中文（香港）",
    "zh-Hant-MO" to "繁體中文（澳門）",
    "zh-Hant-TW" to "繁體中文（台灣）",
    "en-US" to "English (United States)",
    "bo" to "བོད་ཡིག་",
    "ug" to "ئۇيغۇرچە",
    "ko" to "한국어",
    "ja" to "日本語",
    "fr" to "Français",
    "es-ES" to "Español (España)",
    "es-419" to "Español (América)",
    "de" to "Deutsch",
    "ar-u-nu-arab" to "العربية",
    "ar-u-nu-latn" to "العربية (الأرقام الغربية)",
    "th" to "ไทย",
    "pt-BR" to "Português (Brasil)",
    "pt-PT" to "Português (Portugal)",
    "pl" to "Polski",
).map { (tag, name) -> Locale.forLanguageTag(tag) to name }

private fun languageIndex(
    locale: Locale,
    configured: Locale,
    resources: Resources,
): Int {
    // Exact equality, extensions included, is tried first.
    appLanguages.indexOfFirst { it.first == locale }.takeIf { it >= 0 }?.let { return it }
    if (locale.language == "ar") {
        // Without an exact match, ICU's default numbering system for the locale decides which
        // Arabic row applies. Any system other than "latn" counts as "arab".
        val system = NumberingSystem.getInstance(locale).name.takeIf { it == "latn" } ?: "arab"
        return appLanguages.indexOfFirst { (item, _) ->
            item.language == "ar" && item.getUnicodeLocaleType("nu") == system
        }
    }
    // Matches on language plus country while ignoring script. For example, zh-TW finds zh-Hant-TW.
    appLanguages
        .indexOfFirst { (item, _) ->
            item.language == locale.language && item.country == locale.country
        }
        .takeIf { it >= 0 }
        ?.let { return it }

    // Regions with no row of their own, such as es-MX, are resolved by a resource flag. If
    // uses_latin_american_spanish is true, es-MX becomes "419" and selects es-419.
    val configuredRegion =
        when (locale.language) {
            "es" -> {
                if (resources.getBoolean(R.bool.uses_latin_american_spanish)) "419" else "ES"
            }

            "pt" -> {
                if (resources.getBoolean(R.bool.uses_european_portuguese)) "PT" else "BR"
            }

            else -> null
        }
    if (configuredRegion != null) {
        return appLanguages.indexOfFirst { (item, _) ->
            item.language == locale.language && item.country == configuredRegion
        }
    }

    // Last resort is the first row with the same language. A zh locale with an unmatched country
    // gives -1. A bare zh takes the configured system region. zh-Hant picks zh-Hant-HK, the first
    // Hant row.
    return appLanguages.indexOfFirst { (item, _) ->
        item.language == locale.language &&
            when {
                locale.language == "zh" && locale.country.isNotEmpty() -> false
                locale.language == "zh" && locale.country.isEmpty() && locale.script.isEmpty() ->
                    item.country == configured.country
                locale.language == "zh" && locale.script.isNotEmpty() -> item.script == locale.script
                else -> true
            }
    }
}

@Suppress("CognitiveComplexMethod")
@Composable
fun AppLanguagePreference() {
    val localeManager = LocalContext.current.getSystemService(LocaleManager::class.java)!!
    val configured = LocalConfiguration.current.locales[0]
    val current = localeManager.applicationLocales[0]
    // An empty locale list yields null, which selects row 0. A -1 from languageIndex also becomes
    // 0.
    val selected = current?.let { languageIndex(it, configured, LocalResources.current) + 1 } ?: 0

    // Index 0 gives getOrNull(-1), which is null. Every other index shifts down by one into
    // appLanguages.
    OverlayDropdownPreference(
        items = listOf(stringResource(R.string.follow_system)) + appLanguages.map { it.second },
        selectedIndex = selected,
        title = stringResource(R.string.app_language),
        colors = preferenceDropdownColors(),
        onSelectedIndexChange = {
            // An empty tag list follows the system language.
            localeManager.applicationLocales =
                LocaleList.forLanguageTags(
                    appLanguages.getOrNull(it - 1)?.first?.toLanguageTag().orEmpty(),
                )
        },
    )
}
