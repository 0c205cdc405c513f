/*
 * Tests reachability by opening an HTTPS connection to a fixed host on the IO dispatcher, and
 * wraps the result in a new state flow.
 */
package com.welvavex.data.repository.util

import com.welvavex.kmp.util.info
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class ConnectivityUtil {
    suspend fun isConnected(): MutableStateFlow<Boolean> = withContext(Dispatchers.IO) {
            try {
                val connection = URL("https://www.vendor.example").openConnection() as HttpsURLConnection
                connection.setInstanceFollowRedirects(false)
                // The one-second limit applies only to connecting.
                connection.setConnectTimeout(1000)
                connection.connect()
                // Any status code counts as connected, including a redirect, since redirects are
                // not followed; only an exception gives false.
                connection.getResponseCode()
                return@withContext MutableStateFlow(true)
            } catch (ex: Exception) {
                info("Exception checking network connection to www.vendor.example", ex)
                return@withContext MutableStateFlow(false)
            }
        }
}
