package com.lanlevio.basevpn.vpn.internal.di

import android.app.Application
import android.app.Service
import com.lanlevio.basevpn.vpn.internal.lifecycle.VpnWarmBindingController
import com.lanlevio.basevpn.vpn.internal.notification.NotificationManagerContract
import com.lanlevio.basevpn.vpn.internal.service.BaseVpnService
import com.lanlevio.basevpn.vpn.internal.utils.StopVpnCommand
import com.lanlevio.basevpn.vpn.internal.utils.isCurrentProcessVpn
import com.lanlevio.basevpn.vpn.internal.utils.isMainProcess
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityProcessKind
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityProcessLabel

/**
 * Собирает DI-модули VPN-пакета для main-процесса.
 */
fun buildVpnLibModulesForMainProcess(
    logger: LoggerProvider = { null },
    dispatchers: DispatchersProvider = { null },
    notification: (
        Service,
        StopVpnCommand,
    ) -> NotificationManagerContract? = { _, _ -> null },
    applicationsFilterProvider: ApplicationsFilterProvider = { null },
) = listOf(
    buildVpnModule(
        logger,
        dispatchers,
        notification,
        applicationsFilterProvider,
        false,
    ),
)

/**
 * Инициализирует локальный VPN-пакет и выбирает сценарий запуска текущего процесса.
 *
 * В main-процессе запускает lifecycle-управление VPN-сервисом (прогрев), а в VPN-процессе
 * поднимает runtime-зависимости сервисной части.
 *
 * @param logger Провайдер логгера сервисной части.
 * @param dispatchers Провайдер диспетчеров корутин.
 * @param notification Провайдер уведомления для foreground-сервиса.
 * @param applicationsFilterProvider Провайдер фильтра приложений.
 * @param vpnServiceClass Класс [BaseVpnService], используемый для определения VPN-процесса
 * и lifecycle-привязки.
 * @param mainProcessAction Действие, запускаемое только в main-процессе после запуска lifecycle-привязки.
 */
fun Application.initVpnLib(
    logger: LoggerProvider = { null },
    dispatchers: DispatchersProvider = { null },
    notification: (
        Service,
        StopVpnCommand,
    ) -> NotificationManagerContract? = { _, _ -> null },
    applicationsFilterProvider: ApplicationsFilterProvider = { null },
    vpnServiceClass: Class<out BaseVpnService<*>>? = null,
    mainProcessAction: MainProcessAction = {},
) {
    // Main is checked first, so isCurrentProcessVpn runs only when this is not the main process,
    // and a process matching both counts as MAIN.
    val processKind =
        when {
            isMainProcess() -> ObservabilityProcessKind.MAIN
            isCurrentProcessVpn(vpnServiceClass) -> ObservabilityProcessKind.VPN
            else -> ObservabilityProcessKind.UNKNOWN
        }
    // The label is installed before either branch runs, so anything the warm binding or dependency
    // setup does happens after it.
    ObservabilityProcessLabel.install(this, processKind)

    // This when is exhaustive over ObservabilityProcessKind, so a new kind fails to compile until
    // it is handled here.
    when (processKind) {
        // The main process never builds the service runtime dependencies, even when providers are
        // passed in.
        ObservabilityProcessKind.MAIN -> {
            // With a null vpnServiceClass no warm binding starts, but mainProcessAction still runs.
            vpnServiceClass?.let { vpnService ->
                VpnWarmBindingController(
                    app = this,
                    clazz = vpnService,
                ).start()
            }
            // Runs after start() returns when vpnServiceClass is set.
            mainProcessAction()
        }

        // Only the VPN process builds the service runtime dependencies; logger, dispatchers,
        // notification and filter providers go unused elsewhere.
        ObservabilityProcessKind.VPN ->
            initVpnDependencies(
                logger = logger,
                dispatchers = dispatchers,
                notification = notification,
                applicationsFilterProvider = applicationsFilterProvider,
            )

        // Other processes get only the label.
        ObservabilityProcessKind.UNKNOWN -> Unit
    }
}
