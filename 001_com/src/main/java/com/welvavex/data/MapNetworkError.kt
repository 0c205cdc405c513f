/*
 * Map error with a message only; it passes null as CommonMapError's second argument.
 */
package com.welvavex.data

class MapNetworkError(message: String?) : CommonMapError(message, null)
