package io.github.obvobex.xrayConfiguration.routing

import kotlinx.serialization.Serializable

/**
 * Routing configuration.
 */
@Serializable
data class Routing(
    /**
     * Strategy that decides how domains are handled while matching the routing rules.
     */
    val domainStrategy: DomainStrategy? = null,
    val domainMatcher: DomainMatcher? = null,
    /**
     * A list of rules that specify where the traffic should go.
     */
    val rules: List<Rule>? = null,
    val balancers: List<Balancer>? = null
)
