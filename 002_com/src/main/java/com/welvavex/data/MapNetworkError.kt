/*
 * Wraps a network failure message as a CommonMapError, passing null as the second argument.
 */
package com.welvavex.data

class MapNetworkError(message: String?): CommonMapError(message, null)
