package com.welvavex.location.tmmv2

/**
 * Where the mobile manager on this machine serves its API and its position socket. The ports come
 * from the registration callback; [port] is the one the position stream reports once started.
 */
data class TMMConfig(
    val address: String = "localhost",
    val apiPort: Int = 0,
    val locationV2Port: Int = 0,
    val port: Int? = null,
)
