/*
 * Holds the outcome of a shutdown made of named, timed steps and renders it as one log line.
 */
package com.lanlevio.basevpn.vpn.internal.service

internal data class CloseReport(
    val reason: String,
    val totalDurationMs: Long,
    val timedOut: Boolean,
    val steps: List<CloseStepResult>,
    val failures: List<String>,
    val unfinished: List<String>,
) {
    /**
     * Each step is shown as name:durationMs/status, and timeout is checked before success. Empty
     * failures and facts are left out, but an empty unfinished list prints none. For example, step
     * rpc at 12ms ok and step events at 3000ms timed out, with unfinished [events], give closeAll
     * steps=[rpc:12ms/ok, events:3000ms/timeout], timedOut=true, unfinished=events.
     */
    fun asLogMessage(extraFacts: List<String> = emptyList()): String {
        val stepsText =
            steps.joinToString { step ->
                val status =
                    when {
                        step.timedOut -> "timeout"
                        step.success -> "ok"
                        else -> "fail"
                    }
                "${step.name}:${step.durationMs}ms/$status"
            }
        val factsText = extraFacts.takeIf { it.isNotEmpty() }?.joinToString()?.let { "; facts=$it" }.orEmpty()
        val failuresText = failures.takeIf { it.isNotEmpty() }?.joinToString()?.let { "; failures=$it" }.orEmpty()
        val unfinishedText = unfinished.takeIf { it.isNotEmpty() }?.joinToString() ?: "none"
        return "closeAll steps=[$stepsText], timedOut=$timedOut, unfinished=$unfinishedText$failuresText$factsText"
    }
}
