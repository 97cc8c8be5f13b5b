/*
 * Loads a provider class by name and calls its static methods by reflection, first checking that
 * the provider's static contractVersion() returns the expected Int. invokeStatic does not repeat
 * that check, so callers only get it by loading classes through loadProviderOrThrow. Errors thrown
 * inside invoked methods arrive wrapped, and unwrapInvocationError recovers the original
 * throwable.
 */
package com.lanlevio.basevpn.vpn.api.internal

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

internal object ReflectionBridge {
    private const val CONTRACT_METHOD = "contractVersion"

    fun loadProviderOrThrow(className: String, requiredContractVersion: Int): Class<*> {
        val providerClass = Class.forName(className)
        ensureContractVersion(providerClass, requiredContractVersion)
        return providerClass
    }

    fun invokeStatic(
        providerClass: Class<*>,
        methodName: String,
        parameterTypes: Array<Class<*>>,
        args: Array<Any?>,
    ): Any? {
        val method: Method = providerClass.getDeclaredMethod(methodName, *parameterTypes)
        // A null receiver works only for static methods; any exception thrown by the target method
        // arrives wrapped in InvocationTargetException.
        return method.invoke(null, *args)
    }

    fun unwrapInvocationError(throwable: Throwable): Throwable {
        return if (throwable is InvocationTargetException) {
            throwable.targetException
        } else {
            throwable
        }
    }

    // The provider exposes a static contractVersion() that must equal the version this side expects.
    private fun ensureContractVersion(providerClass: Class<*>, requiredVersion: Int) {
        val method: Method = providerClass.getDeclaredMethod(CONTRACT_METHOD)
        // A null or non-Int result becomes an IllegalStateException through error().
        val actual = method.invoke(null) as? Int
            ?: error("Reflection bridge contract method must return Int: ${providerClass.name}.$CONTRACT_METHOD()")
        check(actual == requiredVersion) {
            "Reflection bridge contract mismatch for ${providerClass.name}: " +
                "expected=$requiredVersion, actual=$actual"
        }
    }
}
