/*
 * Function types that supply a logger, dispatchers, an applications filter provider or a
 * main-process action. Each of them may return null.
 */
package com.lanlevio.basevpn.vpn.internal.di

import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.internal.utils.LibDispatchers

typealias LoggerProvider = () -> Logger?
typealias DispatchersProvider = () -> LibDispatchers?
typealias ApplicationsFilterProvider = () -> com.lanlevio.basevpn.vpn.internal.applications.ApplicationsFilterProvider?
typealias MainProcessAction = () -> Any?
