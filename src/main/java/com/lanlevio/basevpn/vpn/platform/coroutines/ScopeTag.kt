/*
 * Wraps a scope name that must not be blank; creating one with a blank value throws
 * IllegalArgumentException.
 */
package com.lanlevio.basevpn.vpn.platform.coroutines

import androidx.annotation.RestrictTo

import kotlin.jvm.JvmInline

@JvmInline
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public value class ScopeTag(public val value: String) {
    init {
        require(value.isNotBlank()) {
            "ScopeTag must not be blank"
        }
    }
}
