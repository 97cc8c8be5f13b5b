/*
 * Decides how the service handles each start command. An app or warmup start hands off to the
 * always-on coordinator's app path and returns START_NOT_STICKY. Any other start, including a null
 * intent, always shows the notification, goes to the system path and returns START_STICKY.
 * Coordinator work runs in launched coroutines, so the return value does not wait for it.
 */
package com.lanlevio.basevpn.vpn.internal.service

import android.app.Service
import android.content.Intent
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.internal.notification.NotificationManagerContract
import com.lanlevio.basevpn.vpn.internal.service.alwayson.AlwaysOnCoordinator
import com.lanlevio.basevpn.vpn.platform.configuration.IVpnConfiguration
import com.lanlevio.basevpn.vpn.platform.coroutines.childCoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@PublishedApi
internal class ServiceStartCoordinator<T : IVpnConfiguration>(
    private val logger: Logger,
    private val notificationManager: NotificationManagerContract,
    private val scope: CoroutineScope,
    private val ensureAlwaysOnCoordinator: () -> AlwaysOnCoordinator<T>,
    private val isWarmupAction: (String?) -> Boolean,
) {

    fun handleStartCommand(intent: Intent?): Int {
        val action = intent?.action
        logger.d("BaseVpnService onStartCommand: action=$action")

        // A null intent yields false here, which routes it to the system branch.
        val startedByApp = intent?.getBooleanExtra("com.lanlevio.basevpn.vpn.extra.STARTED_BY_APP", false)
            ?: false
        // Example: a warmup action with the app extra false gives true here, so the command takes
        // the app branch and returns START_NOT_STICKY.
        val isStartedByWarmup = !startedByApp && isWarmupAction(action)
        val rawConfig = intent?.getStringExtra("com.lanlevio.basevpn.vpn.extra.RAW_CONFIG")
        val operationId = intent?.getStringExtra("com.lanlevio.basevpn.vpn.extra.OPERATION_ID")

        return if (startedByApp || isStartedByWarmup) {
            // An app start that has neither a raw config nor a warmup action calls onAppStart
            // without showing the notification here.
            if (rawConfig != null || isWarmupAction(action)) {
                notificationManager.startNotification()
            }
            scope.launch(scope.childCoroutineName("app-start")) {
                ensureAlwaysOnCoordinator().onAppStart(rawConfig, operationId)
            }
            Service.START_NOT_STICKY
        } else {
            // Уведомление запускается до системного старта
            notificationManager.startNotification()
            scope.launch(scope.childCoroutineName("system-start")) {
                ensureAlwaysOnCoordinator().onSystemStart(operationId)
            }
            // START_STICKY asks the system to restart the service after it is killed. That restart
            // delivers a null intent, which leads back to this branch.
            Service.START_STICKY
        }
    }
}
