/*
 * An exception that carries a nullable status code alongside its message.
 */
package com.welvavex.data.sync.cityworkssync

class ApiError(
    val status: Int?,
    message: String?
) :
    Exception(message)
