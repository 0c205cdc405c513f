/*
 * Pairs a validity flag with a message to show the user.
 */
package com.welvavex.data

data class MapLogicResult(val isValid: Boolean, val userMessage: String)
