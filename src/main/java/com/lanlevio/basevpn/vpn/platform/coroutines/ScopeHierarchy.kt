/*
 * Builds named coroutine scopes in a tree. Root scopes own a fresh SupervisorJob, and child scopes
 * add a SupervisorJob whose parent is the caller's job. Cancelling a parent therefore cancels its
 * children, while one failing child coroutine does not cancel its siblings. Names are joined with
 * slashes along the tree. Each builder returns a ManagedScope whose job is the new SupervisorJob,
 * so closing it cancels only that subtree.
 */
package com.lanlevio.basevpn.vpn.platform.coroutines

import androidx.annotation.RestrictTo

import com.lanlevio.basevpn.vpn.internal.utils.LibDispatchers

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun CoroutineScope.childCoroutineName(tag: String): CoroutineName {
    val parentName = coroutineContext[CoroutineName]?.name
    // For example, parent "vpn-process" with tag "tunnel" gives "vpn-process/tunnel"; a missing or
    // blank parent name gives just the tag.
    val fullName = if (parentName.isNullOrBlank()) tag else "$parentName/$tag"
    return CoroutineName(fullName)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun CoroutineScope.childScope(
    tag: String,
    dispatcher: CoroutineDispatcher? = null,
): ManagedScope {
    return childScope(
        tag = ScopeTag(tag),
        dispatcher = dispatcher,
    )
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun CoroutineScope.childScope(
    tag: ScopeTag,
    dispatcher: CoroutineDispatcher? = null,
): ManagedScope {
    val parentName = coroutineContext[CoroutineName]?.name
    val fullName =
        if (parentName.isNullOrBlank()) {
            tag.value
        } else {
            "$parentName/${tag.value}"
        }

    // If the caller's context has no Job, the supervisor has no parent and is not cancelled along
    // with the caller.
    val supervisorJob = SupervisorJob(coroutineContext[Job])
    val scope =
        CoroutineScope(
            coroutineContext +
                supervisorJob +
                (dispatcher ?: EmptyCoroutineContext) +
                CoroutineName(fullName),
        )

    return ManagedScope(
        tag = tag,
        scope = scope,
        job = supervisorJob,
        name = fullName,
    )
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun createRootScope(
    tag: String,
    dispatcher: CoroutineDispatcher,
): ManagedScope {
    return createRootScope(ScopeTag(tag), dispatcher)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun createRootScope(
    tag: ScopeTag,
    dispatcher: CoroutineDispatcher,
): ManagedScope {
    val supervisorJob = SupervisorJob()
    val scope =
        CoroutineScope(
            supervisorJob + dispatcher + CoroutineName(tag.value),
        )

    return ManagedScope(
        tag = tag,
        scope = scope,
        job = supervisorJob,
        name = tag.value,
    )
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public fun createVpnProcessScope(dispatchers: LibDispatchers): ProcessScope {
    return ProcessScope(
        createRootScope(
            tag = ScopeTag("vpn-process"),
            dispatcher = dispatchers.default,
        ),
    )
}
