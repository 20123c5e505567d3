/*
 * Writes notification channel rules and backup preferences as a JSON document to a content URI,
 * and reads such a document back into a RestorePreview. On export, rules are sorted into a fixed
 * order and can carry a SHA-256 hex digest of the encoded data. On import, the version, language
 * tags, package names, actions and duplicate channels are checked. The stored digest is then
 * compared with one recomputed over the same canonical order. Any validation failure is thrown as
 * IllegalArgumentException, and import turns it into null.
 */
package io.github.tordeno.NotyIsFolded.ui

import android.content.ContentResolver
import android.net.Uri
import io.github.tordeno.NotyIsFolded.bridge.Wire
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

internal object SettingsBackup {
    private const val VERSION = 1
    /**
     * Accepts dot-separated segments that each start with a letter: "com.example.app" matches,
     * while "com..app" and "1app" do not.
     */
    private val packageName = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*")
    /**
     * Both write and read sort with this ordering (package name, then channel id), so the same set
     * of rules always hashes the same whatever order the file lists them in.
     */
    private val ruleOrder = compareBy<ChannelRule>({ it.packageName }, { it.channelId })

    fun export(
        resolver: ContentResolver,
        uri: Uri,
        rules: Map<String, Wire.Rule>,
        preferences: BackupPreferences,
        checksum: Boolean,
    ) {
        (resolver.openOutputStream(uri, "wt") ?: throw IOException("Cannot open backup")).use { output ->
            write(output, rules, preferences, checksum)
        }
    }

    // Returns null when the backup content is invalid.
    fun import(resolver: ContentResolver, uri: Uri): RestorePreview? =
        (resolver.openInputStream(uri) ?: throw IOException("Cannot open backup")).use { input ->
            try {
                read(input)
            } catch (e: IllegalArgumentException) {
                // Decode errors (SerializationException extends IllegalArgumentException), failed
                // require checks and unknown rule names all end here. An IOException from opening
                // the stream still propagates.
                null
            }
        }

    private fun write(
        output: OutputStream,
        rules: Map<String, Wire.Rule>,
        preferences: BackupPreferences,
        checksum: Boolean,
    ) {
        val data = BackupData(
            VERSION,
            rules.map { (key, rule) ->
                ChannelRule(Wire.packageOf(key), Wire.channelIdOf(key), rule.name)
            }.sortedWith(ruleOrder),
            preferences,
        )
        // Only the data object is hashed, never the wrapper, so the sha256 field cannot feed into
        // its own digest.
        Json.encodeToStream(BackupDocument(data, if (checksum) digest(data) else null), output)
    }

    private fun read(input: InputStream): RestorePreview {
        val backup = Json.decodeFromStream<BackupDocument>(input)
        val data = backup.data
        val expectedChecksum = backup.sha256
        require(data.version == VERSION)
        // An empty string means no tags. Otherwise every comma-separated tag must be non-empty and
        // accepted by Locale.Builder, so "en,,fr" is rejected.
        require(
            data.preferences.languageTags.isEmpty() || data.preferences.languageTags.split(',').all {
                it.isNotEmpty() && runCatching { Locale.Builder().setLanguageTag(it) }.isSuccess
            }
        )
        val rules = buildMap<String, Wire.Rule> {
            for (channelRule in data.rules) {
                require(packageName.matches(channelRule.packageName) && channelRule.channelId.isNotEmpty())
                val rule = Wire.Rule.valueOf(channelRule.action)
                require(rule != Wire.Rule.SYSTEM)
                // Duplicate channels are rejected.
                require(put(Wire.channelKey(0, channelRule.packageName, channelRule.channelId), rule) == null)
            }
        }
        // The checksum is computed over the rules in their canonical order.
        val checksum = when {
            expectedChecksum == null -> BackupChecksum.ABSENT
            // The comparison ignores case, so an uppercase hex digest also matches the lowercase
            // output of toHexString.
            expectedChecksum.equals(digest(data.copy(rules = data.rules.sortedWith(ruleOrder))), ignoreCase = true) ->
                BackupChecksum.MATCH
            else -> BackupChecksum.MISMATCH
        }
        return RestorePreview(rules, data.preferences, checksum)
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun digest(data: BackupData): String = MessageDigest.getInstance("SHA-256")
        .digest(Json.encodeToString(data).encodeToByteArray())
        .toHexString()

    @Serializable
    private data class BackupDocument(
        val data: BackupData,
        val sha256: String? = null,
    )

    @Serializable
    private data class BackupData(
        val version: Int,
        val rules: List<ChannelRule>,
        val preferences: BackupPreferences,
    )

    @Serializable
    private data class ChannelRule(
        val packageName: String,
        val channelId: String,
        val action: String,
    )

}
