package com.lanlevio.basevpn.vpn.api

/**
 * Logger interface for the library. Use to integrate with your app's logging infrastructure.
 */
interface VpnLogger {
    /**
     * Log a message at the specified level.
     *
     * @param level The log level.
     * @param tag The log tag.
     * @param message The log message.
     * @param throwable Optional exception.
     */
    fun log(level: Level, tag: String, message: String, throwable: Throwable? = null)

    /**
     * NONE is a single shared instance. androidLogcat returns a new logger on each call.
     */
    companion object {
        /**
         * No-op logger. Silent in all builds.
         */
        val NONE: VpnLogger = object : VpnLogger {
            // This is intentionally empty, so every message and throwable is dropped at every
            // level.
            override fun log(level: Level, tag: String, message: String, throwable: Throwable?) {
            }
        }

        /**
         * Android Logcat logger.
         *
         * @param globalTag Tag used for log output.
         * @param minLevel Minimum level to log.
         */
        @JvmStatic
        @JvmOverloads
        fun androidLogcat(
            globalTag: String = "VpnStateHolder",
            minLevel: Level = Level.DEBUG,
        ): VpnLogger = AndroidLogcatVpnLogger(globalTag, minLevel)
    }

    /**
     * Logging levels for the VPN library.
     * Order is strictly ascending: VERBOSE < DEBUG < INFO < WARNING < ERROR.
     */
    enum class Level {
        /** Detailed traces. */
        VERBOSE,

        /** Lifecycle and flow details. */
        DEBUG,

        /** Setup and readiness milestones. */
        INFO,

        /** Warnings. */
        WARNING,

        /** Errors and exceptions. */
        ERROR,
    }
}
