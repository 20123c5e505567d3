/*
 * Keeps a Compose-observable cache of app icons and fetches missing ones in batches of up to
 * twelve, with one request in flight at a time. show sets the packages to load and the icon size.
 * requestNext sends a batch through a caller-supplied function and starts a 12-second timeout.
 * onReply stores the icons for the matching request and then asks for the next batch, so loading
 * continues until every visible package is cached.
 */
package io.github.tordeno.NotyIsFolded.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import io.github.tordeno.NotyIsFolded.bridge.Wire
import java.util.UUID

/** Owns the active icon request and the cache of returned app icons. */
class AppIconStore {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A null value marks a package that was requested but returned no icon; containsKey stops it
     * being requested again.
     */
    private val icons = mutableStateMapOf<String, ImageBitmap?>()
    private var visiblePackages: List<String> = emptyList()
    private var inFlight: IconRequest? = null
    private var iconTimeout: Runnable? = null
    private var iconSize = 0

    fun get(pkg: String): ImageBitmap? = icons[pkg]

    fun show(packages: List<String>, size: Int) {
        // A new size empties the cache and abandons any pending request, because both were for the
        // old size.
        if (size != iconSize) {
            iconSize = size
            clearInFlight()
            icons.clear()
        }
        visiblePackages = packages
    }

    fun invalidateChanged(previousUpdates: Map<String, Long?>, currentUpdates: Map<String, Long?>) {
        clearInFlight()
        // Drops an icon when its update value differs between the maps; a package absent from both
        // compares null to null and is kept.
        icons.keys.removeAll { previousUpdates[it] != currentUpdates[it] }
    }

    fun clearInFlight() {
        iconTimeout?.let { main.removeCallbacks(it) }
        iconTimeout = null
        inFlight = null
    }

    fun requestNext(canRequest: Boolean, send: (String, List<String>, Int) -> Boolean) {
        if (!canRequest || inFlight != null || iconSize <= 0) return
        val request = visiblePackages.asSequence()
            .filterNot(icons::containsKey)
            .take(Wire.ICON_BATCH_SIZE)
            .toList()
            .takeIf(List<String>::isNotEmpty)
            ?.let { IconRequest(UUID.randomUUID().toString(), it) }
            ?: return
        inFlight = request
        // A false return frees the slot so that a later call can retry the same packages.
        if (!send(request.id, request.packages, iconSize)) {
            clearInFlight()
            return
        }
        // Drop the request if no reply arrives in time.
        val timeout = Runnable {
            // The identity check keeps an older timeout from clearing a newer request.
            if (inFlight == request) clearInFlight()
        }
        iconTimeout = timeout
        main.postDelayed(timeout, 12_000L)
    }

    fun onReply(data: Bundle, canRequest: Boolean, send: (String, List<String>, Int) -> Boolean) {
        val request = inFlight ?: return
        // Replies with another id, such as one that arrives after its timeout, are ignored.
        if (data.getString("id") != request.id) return
        clearInFlight()
        val entries = data.getParcelableArrayList("entries", Bundle::class.java).orEmpty()
        val received = entries.associate { entry ->
            val icon = entry.getParcelable("icon", Bitmap::class.java)?.let { source ->
                source.copy(Bitmap.Config.ARGB_8888, false)?.also { source.recycle() } ?: source
            }?.asImageBitmap()
            entry.getString("package") to icon
        }
        // Each requested package gets an entry, null if the reply lacked it.
        request.packages.forEach { icons[it] = received[it] }
        requestNext(canRequest, send)
    }

    fun close() = clearInFlight()

    private data class IconRequest(val id: String, val packages: List<String>)
}
