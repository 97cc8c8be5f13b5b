/*
 * Saves the last Connected or Disconnected VPN UI state as a few MMKV keys and rebuilds it on
 * load, dropping any record whose fields are missing or out of range. A state-type key chooses
 * which loader or saver runs. Each saver removes the keys that belong only to the other variant,
 * so a load never mixes fields from two different saves. Instances come only from the companion
 * factories, which return NoOpVpnStateCache when MMKV cannot start. After close, load returns null
 * and save and clear do nothing.
 */
package com.lanlevio.basevpn.vpn.internal.cache

import android.content.Context
import android.util.Log
import com.tencent.mmkv.MMKV
import com.lanlevio.basevpn.vpn.api.DisconnectReason
import com.lanlevio.basevpn.vpn.api.VpnUiState
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Best-effort persistent cache for the last known VPN UI state backed by MMKV.
 *
 * This cache stores a compact representation of [VpnUiState].
 *
 * Notes:
 * - Only [VpnUiState.Connected] and [VpnUiState.Disconnected] are persisted.
 * - Business rules are intentionally not implemented here; only serialization.
 */
internal class MMKVVpnStateCache private constructor(
    private val mmkv: MMKV,
) : VpnStateCache {

    /**
     * Volatile, so a close on one thread is seen by load, save and clear on other threads; each of
     * them checks the flag before touching MMKV.
     */
    @Volatile
    private var isClosed: Boolean = false

    override fun load(): VpnUiState? {
        // Cache is best-effort; treat closed instance as empty.
        if (isClosed) return null

        // A missing state-type key means nothing has been saved in this store, so the cache reads
        // as empty.
        val stateType = mmkv.decodeString(KEY_STATE_TYPE) ?: return null
        return when (stateType) {
            STATE_TYPE_DISCONNECTED -> loadDisconnected()
            STATE_TYPE_CONNECTED -> loadConnected()
            // Unknown state types are treated as no cache.
            else -> null
        }
    }

    override fun save(state: VpnUiState) {
        if (isClosed) return

        when (state) {
            is VpnUiState.Disconnected -> saveDisconnected(state)
            is VpnUiState.Connected -> saveConnected(state)
            // Internal or transient states are not persisted.
            is VpnUiState.Checking,
            is VpnUiState.Connecting,
            is VpnUiState.Disconnecting,
            is VpnUiState.ServiceUnavailable -> Unit
        }
    }

    /**
     * Wipes every key under this instance's storage id only, so stores opened with other
     * namespaces from buildMmkvId keep their data.
     */
    override fun clear() {
        if (isClosed) return
        mmkv.clearAll()
    }

    override fun close() {
        if (isClosed) return
        // The flag is set before MMKV is closed, so later calls skip the store even if the close
        // below throws; repeated close calls return at the check above.
        isClosed = true
        try {
            mmkv.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error closing MMKV: ${e.message}")
            // Suppress. Cache is auxiliary and must not break service/process lifecycle.
        }
    }

    private fun loadDisconnected(): VpnUiState.Disconnected? {
        // A missing timestamp decodes to the -1 default, which fails isValidTimestamp, so the
        // record is dropped.
        val ts = mmkv.decodeLong(KEY_TIMESTAMP, -1L)
        if (!isValidTimestamp(ts)) {
            Log.w(TAG, "Invalid Disconnected timestamp: $ts, treating as no cache")
            return null
        }

        // A missing reason key and an unknown enum name both become DisconnectReason.Initial, so a
        // bad reason alone never drops the record.
        val reasonName = mmkv.decodeString(KEY_DISCONNECT_REASON) ?: DisconnectReason.Initial.name
        val reason = try {
            DisconnectReason.valueOf(reasonName)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Unknown DisconnectReason: $reasonName, fallback to Initial", e)
            DisconnectReason.Initial
        }

        // A missing version reads as 0 and a negative one is clamped to 0, so -5 loads as 0.
        val version = mmkv.decodeLong(KEY_VERSION, 0L).let { raw ->
            if (raw < 0) {
                Log.w(TAG, "Invalid version: $raw, using 0")
                0L
            } else {
                raw
            }
        }

        return VpnUiState.Disconnected(
            timestamp = ts,
            reason = reason,
            version = version,
        )
    }

    private fun loadConnected(): VpnUiState.Connected? {
        // All fields are read first, and any one failed check below drops the whole record rather
        // than returning a partial state.
        val ts = mmkv.decodeLong(KEY_TIMESTAMP, -1L)
        val sessionId = mmkv.decodeString(KEY_SESSION_ID)
        val connectedSince = mmkv.decodeLong(KEY_CONNECTED_SINCE, -1L)

        if (!isValidTimestamp(ts)) {
            Log.w(TAG, "Invalid Connected timestamp: $ts, treating as no cache")
            return null
        }

        if (sessionId.isNullOrBlank()) {
            Log.w(TAG, "Missing or blank sessionId, treating as no cache")
            return null
        }

        if (!isValidTimestamp(connectedSince)) {
            Log.w(TAG, "Invalid connectedSince: $connectedSince, treating as no cache")
            return null
        }

        // The connection start must not be later than the state's own timestamp, so a
        // connectedSince 1,000 ms after timestamp returns null.
        if (connectedSince > ts) {
            Log.w(TAG, "Inconsistent timestamps: connectedSince=$connectedSince > timestamp=$ts, treating as no cache")
            return null
        }

        val version = mmkv.decodeLong(KEY_VERSION, 0L).let { raw ->
            if (raw < 0) {
                Log.w(TAG, "Invalid version: $raw, using 0")
                0L
            } else {
                raw
            }
        }

        return VpnUiState.Connected(
            timestamp = ts,
            sessionId = sessionId,
            connectedSince = connectedSince,
            version = version,
        )
    }

    /**
     * Also removes the session id and connected-since left by an earlier Connected save, because
     * those keys would otherwise stay in the shared store.
     */
    private fun saveDisconnected(state: VpnUiState.Disconnected) {
        mmkv.encode(KEY_STATE_TYPE, STATE_TYPE_DISCONNECTED)
        mmkv.encode(KEY_TIMESTAMP, state.timestamp)
        mmkv.encode(KEY_DISCONNECT_REASON, state.reason.name)
        mmkv.encode(KEY_VERSION, state.version)
        mmkv.removeValueForKey(KEY_SESSION_ID)
        mmkv.removeValueForKey(KEY_CONNECTED_SINCE)
    }

    /**
     * Values are written without the checks the loader applies, so a state that fails those checks
     * is stored but reads back as null.
     */
    private fun saveConnected(state: VpnUiState.Connected) {
        mmkv.encode(KEY_STATE_TYPE, STATE_TYPE_CONNECTED)
        mmkv.encode(KEY_TIMESTAMP, state.timestamp)
        mmkv.encode(KEY_SESSION_ID, state.sessionId)
        mmkv.encode(KEY_CONNECTED_SINCE, state.connectedSince)
        mmkv.encode(KEY_VERSION, state.version)
        mmkv.removeValueForKey(KEY_DISCONNECT_REASON)
    }

    /**
     * Both bounds are inclusive, and the upper bound is worked out from the device clock at load
     * time, so the same stored value can fail on one load and pass on a later one.
     */
    private fun isValidTimestamp(timestamp: Long): Boolean {
        return timestamp >= MIN_VALID_TIMESTAMP_MS &&
            timestamp <= System.currentTimeMillis() + FUTURE_TIMESTAMP_MARGIN_MS
    }

    companion object {

        /**
         * Stable base MMKV id. A namespace suffix is appended when provided.
         */
        private const val MMKV_ID_BASE: String = "vpn_state"

        /**
         * Creates a [MMKVVpnStateCache] instance asynchronously.
         *
         * Initializes MMKV on [Dispatchers.IO] to avoid blocking the caller thread.
         *
         * Fallback:
         * - If MMKV initialization fails, returns [NoOpVpnStateCache].
         */
        suspend fun createAsync(
            context: Context,
            cacheNamespace: String? = null,
        ): VpnStateCache = withContext(Dispatchers.IO) {
            // Runs the blocking factory on the IO dispatcher, so both factories share the same
            // fallback behaviour.
            createBlocking(context, cacheNamespace)
        }

        /**
         * Creates a [MMKVVpnStateCache] instance synchronously
         * (may block the calling thread).
         *
         * Fallback:
         * - If MMKV initialization fails, returns [NoOpVpnStateCache].
         */
        fun createBlocking(
            context: Context,
            cacheNamespace: String? = null,
        ): VpnStateCache {
            return try {
                // Initialize runs on every creation, before the store is opened under the app's
                // filesDir with the namespaced id.
                MMKV.initialize(context)
                val storageId = buildMmkvId(cacheNamespace)
                val mmkv = MMKV.mmkvWithID(storageId, context.filesDir.absolutePath)
                MMKVVpnStateCache(mmkv)
            } catch (e: Throwable) {
                Log.e(
                    TAG,
                    "Failed to initialize MMKV, falling back to NoOpVpnStateCache. " +
                        "VPN will work but won't persist state across restarts. " +
                        "Error: ${e.message}",
                    e
                )
                NoOpVpnStateCache
            }
        }

        /**
         * A null or blank namespace maps to the bare base id; any other gets a cleaned suffix, so
         * "My App-1" gives "vpn_state_my_app_1".
         */
        internal fun buildMmkvId(cacheNamespace: String?): String {
            val suffix = cacheNamespace
                ?.takeIf { it.isNotBlank() }
                ?.let(::toMmkvSuffix)
                ?: return MMKV_ID_BASE

            return "${MMKV_ID_BASE}_$suffix"
        }

        /**
         * Lowercasing with Locale.ROOT keeps the id the same whatever the device locale; leading
         * and trailing underscores are then trimmed, so "--" becomes "__", trims to empty, and
         * yields "default", giving "vpn_state_default".
         */
        private fun toMmkvSuffix(namespace: String): String {
            val normalized = namespace.lowercase(Locale.ROOT)
            return buildString(normalized.length) {
                normalized.forEach { ch ->
                    val isLowerLatin = ch in 'a'..'z'
                    val isDigit = ch in '0'..'9'
                    // Only ASCII lowercase letters, digits and underscore are kept; any other
                    // character, including non-ASCII letters and spaces, becomes an underscore.
                    when {
                        isLowerLatin || isDigit || ch == '_' -> append(ch)
                        else -> append('_')
                    }
                }
            }
                .trim('_')
                .ifBlank { "default" }
        }

        /**
         * Minimum valid timestamp: 2020-01-01 00:00:00 UTC.
         * Guards against obviously corrupt or uninitialized system time.
         */
        private const val MIN_VALID_TIMESTAMP_MS: Long = 1577836800000L

        /**
         * Future timestamp margin: 1 year from now.
         * Guards against cached values that are unexpectedly far in the future.
         */
        private const val FUTURE_TIMESTAMP_MARGIN_MS: Long = 365L * 24L * 60L * 60L * 1000L

        private const val TAG = "MMKVVpnStateCache"

        private const val KEY_STATE_TYPE = "state_type"
        private const val KEY_TIMESTAMP = "timestamp"
        private const val KEY_VERSION = "version"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_CONNECTED_SINCE = "connected_since"
        private const val KEY_DISCONNECT_REASON = "disconnect_reason"

        private const val STATE_TYPE_CONNECTED = "Connected"
        private const val STATE_TYPE_DISCONNECTED = "Disconnected"
    }
}
