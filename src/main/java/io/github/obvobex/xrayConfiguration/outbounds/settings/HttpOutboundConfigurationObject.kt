/*
 * Holds HTTP outbound settings as serializable data: servers, each with address, port and
 * credential users.
 */
package io.github.obvobex.xrayConfiguration.outbounds.settings

import kotlinx.serialization.Serializable

@Serializable
data class HttpOutboundConfigurationObject(
  val servers: List<Server>
) : OutboundConfigurationObject {

  @Serializable
  data class Server(
    val address: String,
    val port: Int,
    val users: List<User>
  ) {
    /**
     * Serialized with the property names as keys, so the JSON fields are user and pass.
     */
    @Serializable
    data class User(
      val user: String,
      val pass: String
    )
  }
}
