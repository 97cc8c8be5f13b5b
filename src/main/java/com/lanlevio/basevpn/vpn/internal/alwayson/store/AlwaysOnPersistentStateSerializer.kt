/*
 * Converts Always-On state to and from UTF-8 JSON for DataStore. Malformed JSON surfaces as
 * CorruptionException so DataStore's corruption handling applies.
 */
package com.lanlevio.basevpn.vpn.internal.alwayson.store

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

object AlwaysOnPersistentStateSerializer : Serializer<AlwaysOnPersistentState> {
  override val defaultValue: AlwaysOnPersistentState = AlwaysOnPersistentState()

  /**
   * Unknown keys are skipped so files with extra fields still load; defaults are encoded so every
   * field is written.
   */
  private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

  override suspend fun readFrom(stream: InputStream): AlwaysOnPersistentState {
    val input = stream.readBytes().decodeToString()
    // Blank input, such as a new empty file, yields defaultValue instead of a parse error.
    if (input.isBlank()) return defaultValue
    return try {
      json.decodeFromString(AlwaysOnPersistentState.serializer(), input)
    } catch (e: SerializationException) {
      throw CorruptionException("AlwaysOnPersistentState deserialization failed", e)
    }
  }

  override suspend fun writeTo(t: AlwaysOnPersistentState, stream: OutputStream) {
    stream.write(json.encodeToString(AlwaysOnPersistentState.serializer(), t).toByteArray())
  }

}
