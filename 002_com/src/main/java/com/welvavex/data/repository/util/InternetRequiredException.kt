/*
 * Signals that an operation needs a network connection that is missing.
 */
package com.welvavex.data.repository.util

object InternetRequiredException : Exception("No internet connection available")
