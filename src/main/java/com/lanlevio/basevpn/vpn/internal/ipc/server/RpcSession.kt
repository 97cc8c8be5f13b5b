/*
 * Serves one client connection of a framed JSON RPC protocol that drives a VPN engine. serve first
 * runs a handshake that reads a HelloReq and accepts only api version 1. It then reads frames on
 * the IO dispatcher until EOF or an I/O failure. Each frame is parsed into a JSON tree, decoded
 * into an RpcRequest, dispatched by method to the engine inside executeSafely, and answered with
 * one RpcResponse. Failures become typed RpcErrorType values, while coroutine cancellation is
 * rethrown instead of being reported.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.server

import com.lanlevio.basevpn.vpn.internal.ipc.common.FrameChannel
import com.lanlevio.basevpn.vpn.internal.ipc.common.HelloReq
import com.lanlevio.basevpn.vpn.internal.ipc.common.HelloResp
import com.lanlevio.basevpn.vpn.internal.ipc.common.IPC_JSON
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcErrorType
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcMethod
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcRequest
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcResponse
import com.lanlevio.basevpn.vpn.internal.ipc.common.StartParams
import com.lanlevio.basevpn.vpn.internal.ipc.common.orFallback
import com.lanlevio.basevpn.vpn.internal.ipc.common.toRpcError
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.CancellationException

class RpcSession(
    val engine: VpnEngine,
    val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    suspend fun serve(channel: FrameChannel) {
        // A false handshake ends the session before any request is read; the channel is not closed
        // here.
        if (!performHandshake(channel)) return

        while (true) {
            val bytes = try {
                // The read blocks, so it runs on ioDispatcher; EOF is treated as a normal client
                // disconnect.
                withContext(ioDispatcher) { channel.read() }
            } catch (_: EOFException) {
                logger.d("RpcSession: RPC client EOF")
                break
            } catch (e: IOException) {
                logger.e("RpcSession: RPC client IO failure: $e")
                break
            }
            // handleRequest is awaited before the next read, so requests are handled strictly one
            // at a time in arrival order. An exception thrown while writing the response is not
            // caught by this loop and leaves serve.
            handleRequest(channel, bytes)
        }
    }

    /**
     * On an api mismatch it still writes HelloResp(ok = false) before returning false, so the
     * client gets an answer. A failure in reading, decoding or writing is logged and yields false
     * without a response, while cancellation is rethrown.
     */
    private suspend fun performHandshake(channel: FrameChannel): Boolean = try {
        val helloBytes = withContext(ioDispatcher) { channel.read() }
        val hello = IPC_JSON.decodeFromString(HelloReq.serializer(), String(helloBytes, Charsets.UTF_8))
        val ok = hello.api == 1
        val respBytes = IPC_JSON.encodeToString(HelloResp.serializer(), HelloResp(ok = ok)).toByteArray(Charsets.UTF_8)
        withContext(ioDispatcher) {
            channel.write(respBytes)
        }
        ok
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logger.e("RpcSession: Handshake failed: $t")
        false
    }

    private suspend fun handleRequest(channel: FrameChannel, bytes: ByteArray) {
        val text = String(bytes, Charsets.UTF_8)

        // Parse once into a JsonElement so we can both extract an id for
        // error responses and decode the same tree into the typed request.

        val json = try {
            IPC_JSON.parseToJsonElement(text)
        } catch (e: Exception) {
            logger.e("RpcSession: Invalid JSON request: $e")
            // No id can be recovered from text that is not JSON, so the literal "invalid" is used
            // as the response id.
            sendError(channel, "invalid", RpcErrorType.ProtocolViolation(INVALID_JSON_MESSAGE))
            return
        }

        val req = try {
            IPC_JSON.decodeFromJsonElement(RpcRequest.serializer(), json)
        } catch (e: Exception) {
            // For example, {"id":"7","method":"bogus"} parses but fails to decode, so the error
            // carries id "7". A missing or non-primitive id falls back to "invalid".
            val id = (json as? JsonObject)?.let(::requestId) ?: "invalid"
            logger.e("RpcSession: Failed to decode RPC request: $e")
            sendError(channel, id, RpcErrorType.ProtocolViolation(INVALID_REQUEST_MESSAGE))
            return
        }

        val resp = when (req.method) {
            RpcMethod.START -> executeSafely(req.id, "start") {
                // The cast assumes the payload matches the method. A mismatch throws
                // ClassCastException, which executeSafely reports as an Internal error.
                val params = (req.payload as RpcRequest.Payload.Start).params
                // Invalid params are answered with a ProtocolViolation, and the engine is never
                // called.
                val validationError = validateStartParams(params)
                if (validationError != null) {
                    RpcResponse(req.id, error = RpcErrorType.ProtocolViolation(validationError).toRpcError())
                } else {
                    val result = engine.start(params)
                    RpcResponse(req.id, RpcResponse.ResultPayload.Ok(result))
                }
            }

            RpcMethod.STOP -> executeSafely(req.id, "stop") {
                val params = (req.payload as RpcRequest.Payload.Stop).params
                logger.d("RpcSession: engine stop start")
                val result = engine.stop(params)
                logger.d("RpcSession: engine stop end")
                RpcResponse(req.id, RpcResponse.ResultPayload.Ok(result))
            }

            RpcMethod.STATE -> executeSafely(req.id, "state") {
                val result = engine.getState()
                RpcResponse(req.id, RpcResponse.ResultPayload.State(result))
            }
        }

        sendResponse(channel, resp)
    }

    private suspend fun executeSafely(
        id: String,
        operation: String,
        block: suspend () -> RpcResponse,
    ): RpcResponse = try {
        block()
    } catch (t: Throwable) {
        // Catching Throwable would also catch cancellation, so it is rethrown to keep structured
        // concurrency working.
        if (t is CancellationException) throw t
        logger.e("RpcSession: $operation failed: $t")
        RpcResponse(id, error = t.toServerError(operation).toRpcError())
    }

    /**
     * Yields the primitive's text, so both "7" and 7 give "7". It is null when id is absent or is
     * an object or array.
     */
    private fun requestId(json: JsonObject): String? =
        (json["id"] as? JsonPrimitive)?.content

    private suspend fun sendError(channel: FrameChannel, id: String, type: RpcErrorType) {
        sendResponse(channel, RpcResponse(id, error = type.toRpcError()))
    }

    private suspend fun sendResponse(channel: FrameChannel, resp: RpcResponse) {
        val encoded = IPC_JSON.encodeToString(RpcResponse.serializer(), resp)
        withContext(ioDispatcher) {
            channel.write(encoded.toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * IllegalArgumentException maps to ProtocolViolation, IllegalStateException to InvalidState,
     * and everything else to Internal. When the message is null, the fallback text is used; for a
     * failed "stop" the Internal fallback is "stop failed".
     */
    private fun Throwable.toServerError(operation: String? = null): RpcErrorType = when (this) {
        is IllegalArgumentException -> RpcErrorType.ProtocolViolation(message.orFallback(INVALID_PARAMS_MESSAGE))
        is IllegalStateException -> RpcErrorType.InvalidState(message.orFallback(INVALID_STATE_MESSAGE))
        else -> RpcErrorType.Internal(message.orFallback(operation?.let { "$it failed" } ?: INTERNAL_ERROR_MESSAGE))
    }

    //region config validation

    private companion object {
        const val INTERNAL_ERROR_MESSAGE = "Internal error"
        const val INVALID_JSON_MESSAGE = "Invalid JSON"
        const val INVALID_PARAMS_MESSAGE = "Invalid parameters"
        const val INVALID_REQUEST_MESSAGE = "Invalid request"
        const val INVALID_STATE_MESSAGE = "Invalid state"
        /**
         * Caps how much of a JSON parser message is echoed back in a config error.
         */
        const val JSON_ERROR_TRUNCATE_LENGTH = 100
        const val MAX_CONFIG_SIZE_CHARS = 500_000
        const val MAX_OPERATION_ID_LENGTH = 256
    }

    /**
     * Validates incoming start params before they reach the engine.
     * Returns an error message string if invalid, null if valid.
     */
    internal fun validateStartParams(params: StartParams): String? {
        val config = params.config

        // The checks run in order: blank, size, operationId length, then JSON syntax. The first
        // failure is returned.
        if (config.isBlank()) return "Config is empty"
        // The length counts UTF-16 chars, not bytes; for example, 500,001 chars is rejected.
        if (config.length > MAX_CONFIG_SIZE_CHARS) {
            return "Config too large: ${config.length} chars (max $MAX_CONFIG_SIZE_CHARS)"
        }
        // operationId may be null. A 300-char id returns "operationId too long: 300 chars (max
        // 256)".
        if (params.operationId != null && params.operationId.length > MAX_OPERATION_ID_LENGTH) {
            return "operationId too long: ${params.operationId.length} chars (max $MAX_OPERATION_ID_LENGTH)"
        }

        // If config looks like JSON, try to parse it
        val trimmed = config.trim()
        // Only configs starting with { or [ get a syntax check; any other text passes once the
        // size checks succeed.
        if ((trimmed.startsWith("{") || trimmed.startsWith("["))) {
            try {
                IPC_JSON.parseToJsonElement(trimmed)
            } catch (e: Exception) {
                return "Malformed JSON config: ${e.message?.take(JSON_ERROR_TRUNCATE_LENGTH)}"
            }
        }

        return null
    }

    //endregion
}
