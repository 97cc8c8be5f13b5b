package com.lanlevio.basevpn.vpn.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.lanlevio.basevpn.vpn.internal.service.BaseVpnService
import com.lanlevio.basevpn.vpn.internal.utils.isMainProcess

/**
 * Internal controller for warm binding.
 * Keeps the VPN service bound (BIND_AUTO_CREATE | BIND_IMPORTANT) while at least one Activity is STARTED.
 */
internal class VpnWarmBindingController(
    private val app: Application,
    private val clazz: Class<out BaseVpnService<*>>,
    val unbindDebounceMs: Long = WarmBindingDefaults.UNBIND_DEBOUNCE_MS
) : Application.ActivityLifecycleCallbacks {

    /** Number of STARTED activities. */
    @Volatile
    private var startedCount = 0

    /** Binding connection captured so we can unbind later; null when not bound. */
    private var conn: ServiceConnection? = null

    /** Whether the service is currently bound. Guarded and published for visibility. */
    @Volatile
    private var isBound = false

    /** Pending debounced unbind request, if any. */
    private var pendingUnbind: Runnable? = null

    /** Handler on the main looper used to debounce unbinds. */
    private val handler = Handler(Looper.getMainLooper())

    /** Intent for binding. Lazily initialized to the configured VPN service class with a warmup action. */
    private val serviceIntent by lazy {
        Intent(app, clazz).setPackage(app.packageName).setAction("ACTION_WARMUP")
    }

    /** Called when activities become STARTED. Ensures bind occurs once when foreground. */
    private fun bindIfNeeded() {
        // Both checks guard the same state: conn is set before bindService returns, so a
        // re-entrant call during binding cannot start a second bind.
        if (isBound || conn != null) return
        val flags = buildBindFlags()
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) { /* no-op */ }
            override fun onServiceDisconnected(name: ComponentName) { /* no-op */ }
        }
        conn = connection
        // bindService returns false when the service cannot be found or bound; the connection is
        // then released and conn cleared so the next foreground start retries.
        val ok = app.applicationContext.bindService(serviceIntent, connection, flags)
        isBound = ok
        if (!ok) {
            // Revert so that a future attempt can retry the bind.
            runCatching { app.applicationContext.unbindService(connection) }
            conn = null
        }
    }

    private fun buildBindFlags(): Int {
        return Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT
    }

    /** Schedules a debounced unbind to avoid tearing down on rapid lifecycle transitions. */
    private fun scheduleUnbind() {
        // Only one unbind is ever pending: a new stop replaces the earlier timer instead of
        // stacking a second one.
        pendingUnbind?.let(handler::removeCallbacks)
        val r = Runnable { unbindNow() }
        handler.postDelayed(r, unbindDebounceMs)
        pendingUnbind = r
    }

    /** Immediately unbinds if bound and clears any pending debounce. */
    private fun unbindNow() {
        // Clearing here covers direct calls from stop(), so a timer posted earlier cannot fire a
        // second unbind afterwards.
        pendingUnbind?.let(handler::removeCallbacks)
        pendingUnbind = null
        val c = conn ?: return
        try {
            // Debounced teardown completed; the service may already be stopping - safe to ignore "not registered".
            app.applicationContext.unbindService(c)
        } catch (_: IllegalArgumentException) {
            // ignore: race with service stop/teardown while debounce was pending
        } finally {
            // Cleared in finally so a failed unbind still leaves the controller ready to bind
            // again.
            conn = null
            isBound = false
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // Post-increment: wasZero is true only for the first started activity, e.g. 0 -> 1, so
        // later starts cost nothing.
        val wasZero = startedCount++ == 0
        if (wasZero) {
            // Cancel any pending unbind and bind for foreground warm-up.
            pendingUnbind?.let(handler::removeCallbacks)
            bindIfNeeded()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped to zero so a stop without a matching start cannot leave the count negative and
        // block the next bind.
        if (--startedCount <= 0) {
            startedCount = 0
            scheduleUnbind()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * Registers lifecycle callbacks.
     * Only registers in the main process.
     */
    fun start() {
        // Activity callbacks come only from this process, so other processes never bind.
        if (!app.isMainProcess()) {
            return
        }
        
        app.registerActivityLifecycleCallbacks(this)
    }

    /** Unregisters callbacks and forces a final unbind. */
    fun stop() {
        app.unregisterActivityLifecycleCallbacks(this)
        // Unbinds at once rather than after the debounce, since no callback will follow once
        // unregistered.
        unbindNow()
    }
}
