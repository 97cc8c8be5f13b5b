package com.lanlevio.vpnprotocols.xrayNg

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Treats any failure to connect within the two-second timeout as no connection, since
 * socketConnectTime reports every failure as -1.
 */
suspend fun hasConnection(
    url: String,
    port: Int,
): Boolean = socketConnectTime(url = url, port = port) != -1L

// Returns the TCP connect time in milliseconds, or -1 if the host could not be reached.
suspend fun socketConnectTime(
    url: String,
    port: Int,
): Long = withContext(Dispatchers.IO) {
    val sock = Socket()
    try {
        val timeMark = System.currentTimeMillis()

        // Blocks for at most 2000 ms, so a reported time never exceeds about two seconds.
        sock.connect(InetSocketAddress(url, port), 2000)
        // The socket is closed in finally, on success and on failure alike.
        return@withContext System.currentTimeMillis() - timeMark

    } catch (e: UnknownHostException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        sock.close()
    }
    -1L
}
