/*
 * Receives calls from SystemUI and hands each one to a single in-app listener on the main thread.
 * call rejects any other calling package and any method other than "result", "icons" or
 * "heartbeat", then posts the extras to the companion's receiver. The query, insert, update,
 * delete and type operations do nothing.
 */
package io.github.tordeno.NotyIsFolded.bridge

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class ResultProvider : ContentProvider() {
    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Only SystemUI may deliver results to this app.
        if (callingPackage != "com.android.systemui") throw SecurityException("SystemUI only")
        // A call without extras returns an empty bundle and does not notify the receiver.
        val data = extras ?: return Bundle()
        when (method) {
            "result", "icons", "heartbeat" -> Unit
            else -> throw IllegalArgumentException(method)
        }
        // The receiver is read only when the posted task runs, so clearing it before then drops
        // the data.
        mainHandler.post { receiver?.invoke(method, data) }
        return Bundle()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())
        var receiver: ((String, Bundle) -> Unit)? = null
    }
}
