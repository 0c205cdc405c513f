/*
 * An exception that carries an optional status code alongside its message.
 */
package com.welvavex.data.sync.cityworkssync

class ApiError(val status: Int?, message: String?) : Exception(message) {

}
