/*
 * Connects the UI to a hooked SystemUI through LSPosed remote preferences named "fold_settings":
 * rules, requests and icon requests are written there as strings, and replies come back through
 * ResultProvider into onReply. Compose-observable flags (connected, ready, busy, restarting)
 * mirror the state of that exchange. The remote preferences exist only after start has registered
 * the connection callback and the service has attached, so every write before then returns false.
 * At most one request is tracked at a time by pendingId, and each one is bounded by a timeout
 * posted on the main handler. A SystemUI restart is detected when a reply carries a session
 * different from the one saved when the restart was requested.
 */
package io.github.tordeno.NotyIsFolded.ui

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.tordeno.NotyIsFolded.R
import io.github.tordeno.NotyIsFolded.bridge.ResultProvider
import io.github.tordeno.NotyIsFolded.bridge.Wire
import io.github.libxposed.service.XposedService
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class SystemUiBridge(
    private val onRulesLoaded: (Map<String, Wire.Rule>) -> Unit,
    private val onResult: (op: String, data: Bundle, restarted: Boolean) -> Unit,
    private val onIcons: (Bundle) -> Unit,
    private val onDisconnected: () -> Unit,
    private val onError: (messageRes: Int, throwable: Exception?) -> Unit,
) {
    /**
     * Runs request timeouts and restart polls; close drops everything posted here.
     */
    private val main = Handler(Looper.getMainLooper())
    private var remote: SharedPreferences? = null
    private var pendingId: String? = null
    private var requestTimeout: Runnable? = null
    private var session: String? = null
    /**
     * Session captured when a restart was requested; a reply with any other session means SystemUI
     * has come back.
     */
    private var restartingSession: String? = null

    var connected by mutableStateOf(false)
        private set
    var ready by mutableStateOf(false)
        private set
    var busy by mutableStateOf<String?>(null)
        private set
    var restarting by mutableStateOf(false)
        private set

    /**
     * Reposts nothing itself: an "apps" reply that still carries the old session calls
     * waitForRestart, which schedules the next poll 1.8 s later.
     */
    private val restartPoll = object : Runnable {
        override fun run() {
            if (busy == "restart" && restartingSession != null) sendRequest("apps")
        }
    }
    private val receiver: (String, Bundle) -> Unit = ::onReply
    private val connection: (XposedService?) -> Unit = { service ->
        if (service == null) {
            main.removeCallbacks(restartPoll)
            clearRequestTimeout()
            restartingSession = null
            restarting = false
            remote = null
            connected = false
            ready = false
            pendingId = null
            busy = null
            onDisconnected()
        } else try {
            remote = service.getRemotePreferences("fold_settings")
            connected = true
            onRulesLoaded(Wire.readRules(remote!!.getString("rules", null)))
        } catch (error: Exception) {
            onError(R.string.error_connect_lsposed, error)
        }
    }

    fun start() {
        ResultProvider.receiver = receiver
        ModuleConnection.observe(connection)
    }

    /**
     * commit writes synchronously and returns false when the write is refused; callers turn that
     * into an exception so it reaches onError.
     */
    private fun commitString(preferences: SharedPreferences, key: String, value: String): Boolean =
        preferences.edit().putString(key, value).commit()

    fun writeRules(changed: Map<String, Wire.Rule>): Boolean {
        val preferences = remote ?: return false
        return try {
            if (!commitString(preferences, "rules", Wire.writeRules(changed)))
                error("LSPosed rejected the preference write")
            true
        } catch (error: Exception) {
            onError(R.string.error_save_rule, error)
            false
        }
    }

    fun sendRequest(operation: String, pkg: String? = null): Boolean {
        val preferences = remote ?: return false
        // A fresh id per request lets onReply drop replies to older requests, because writing
        // "request" replaces the previous one.
        val id = UUID.randomUUID().toString()
        clearRequestTimeout()
        return try {
            val request = JSONObject()
                .put("id", id).put("op", operation).put("package", pkg).put("session", session)
            pendingId = id; busy = operation
            if (!commitString(preferences, "request", request.toString()))
                error("LSPosed rejected the request")
            requestTimeout = Runnable {
                // Acts only if this request is still pending, so a reply that came first makes the
                // timeout a no-op.
                if (pendingId == id) {
                    pendingId = null
                    busy = null
                    restartingSession = null
                    restarting = false
                    ready = false
                    onError(R.string.error_system_ui_timeout, null)
                }
                requestTimeout = null
            }.also { main.postDelayed(it, if (operation == "minimum") 45_000L else 12_000L) }
            true
        } catch (error: Exception) {
            pendingId = null; busy = null; restartingSession = null; restarting = false
            onError(R.string.error_send_request, error)
            false
        }
    }

    /**
     * After cancelling, a late channels reply no longer matches pendingId and is ignored.
     */
    fun cancelChannelRequest() {
        if (busy == "channels") {
            clearRequestTimeout()
            pendingId = null
            busy = null
        }
    }

    fun sendIconRequest(id: String, packages: List<String>, size: Int): Boolean {
        val preferences = remote ?: return false
        val request = JSONObject()
            .put("id", id).put("entries", JSONArray(packages)).put("icon_size", size)
        return try {
            // apply is asynchronous and no timeout is set; the answer arrives as an "icons" reply.
            preferences.edit().putString("icon_request", request.toString()).apply()
            true
        } catch (error: Exception) {
            // Icon requests are best-effort; failures are only logged.
            Log.w("NotyIsFolded", "Cannot request app icons", error)
            false
        }
    }

    fun restartSystemUi(): Boolean {
        // Needs a known session, so at least one reply or heartbeat must have been received first.
        val currentSession = session ?: return false
        if (!sendRequest("restart")) return false
        restartingSession = currentSession
        restarting = true
        return true
    }

    private fun onReply(method: String, data: Bundle) {
        if (method == "icons") {
            onIcons(data)
            return
        }
        // Every reply except icons must carry a session, otherwise it is ignored.
        val replySession = data.getString("session") ?: return
        // Heartbeats update the session and detect a completed restart.
        if (method == "heartbeat") {
            session = replySession
            // A new session during a restart cancels the poll and asks for "apps" now, unless an
            // apps request is already pending.
            if (restartingSession != null && replySession != restartingSession) {
                main.removeCallbacks(restartPoll)
                if (busy != "apps") sendRequest("apps")
            }
            return
        }
        // Drops stale, cancelled or unrelated replies.
        if (pendingId != data.getString("id")) return
        clearRequestTimeout()
        pendingId = null
        busy = null
        session = replySession
        ready = true
        if (data.containsKey("error")) {
            main.removeCallbacks(restartPoll)
            restartingSession = null
            restarting = false
            onError(R.string.error_system_ui_request, null)
            return
        }
        val op = data.getString("op") ?: return
        // Example: restartingSession "A" and an apps reply with session "B" gives restarted = true
        // and clears the restart state; a reply with "A" keeps waiting.
        val restarted = op == "apps" &&
            restartingSession != null && replySession != restartingSession
        if (restarted) {
            main.removeCallbacks(restartPoll); restartingSession = null; restarting = false
        } else if (op == "apps" && restartingSession != null) waitForRestart()
        else if (op == "restart") waitForRestart()
        onResult(op, data, restarted)
    }

    private fun waitForRestart() {
        // restartPoll only sends a request while busy is "restart".
        busy = "restart"
        ready = false
        main.removeCallbacks(restartPoll)
        main.postDelayed(restartPoll, 1_800L)
    }

    private fun clearRequestTimeout() {
        requestTimeout?.let(main::removeCallbacks)
        requestTimeout = null
    }

    fun close() {
        ModuleConnection.remove(connection)
        // Clears the receiver only if it is still this bridge's, so a receiver registered by
        // another instance stays in place.
        if (ResultProvider.receiver == receiver) ResultProvider.receiver = null
        main.removeCallbacksAndMessages(null)
    }
}
