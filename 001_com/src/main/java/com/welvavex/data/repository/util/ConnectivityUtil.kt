/*
 * Tracks network reachability by sending a HEAD request to a configurable URL on a background
 * Timer thread and publishing the result as a StateFlow. start() schedules the probe once, and
 * stop() cancels the timer.
 */
package com.welvavex.data.repository.util

import com.welvavex.kmp.util.info
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ConnectivityUtil {
    private val timer = Timer()
    private var isStarted = false
    /**
     * Read once at construction, so changing the system property later has no effect.
     */
    private val testUrl = URL(System.getProperty("welvavex.connectivity.url") ?: "https://one.one.one.one");

    /**
     * Starts as true, so collectors see "connected" until a probe fails.
     */
    private val _isConnected = MutableStateFlow(true)
    /**
     * Renames the JVM getter, which would otherwise clash with the isConnected() function.
     */
    @get:JvmName("isConnectedFlow")
    val isConnected: StateFlow<Boolean> = _isConnected

    /**
     * The same connectivity state, for callers that read it through a call.
     */
    fun isConnected(): StateFlow<Boolean> = _isConnected

    fun start()
    {
        if(!isStarted)
        {
            // Probes the test URL with a HEAD request every 5 seconds
            timer.schedule(object : TimerTask() {
                override fun run() {
                    var connection = (testUrl.openConnection() as HttpURLConnection)
                    try {
                        connection.instanceFollowRedirects = false
                        connection.connectTimeout = 1000
                        connection.readTimeout = 1000
                        connection.requestMethod = "HEAD"
                        connection.connect()
                        // Reading the code forces the request, so any HTTP status, including an
                        // unfollowed redirect or a 500, counts as connected.
                        connection.responseCode
                        _isConnected.tryEmit(true)
                    } catch (ex: Exception) {
                        info("Exception checking network connection to $testUrl", ex)
                        _isConnected.tryEmit(false)
                    } finally {
                        connection.disconnect()
                    }
                }
            }, 0, 5000)

            // Stays true after stop(), so a later start() does nothing.
            isStarted = true
        }
    }

    fun stop()
    {
        timer.cancel()
    }
}
