package com.lanlevio.singBox.service

/** A started libbox box service. */
interface BoxServiceHandle {
    /**
     * The wrapped libbox object, exposed untyped.
     */
    val raw: Any
    fun start()
    fun close()
}

/** A libbox command server. */
interface CommandServerHandle {
    fun writeMessage(message: String)
    fun start()
    fun close()
    fun setService(service: Any?)
}
