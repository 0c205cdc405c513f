package com.welvavex.data.repository.util

/**
 * Exception thrown when internet connectivity is required but not available.
 */
object InternetRequiredException : Exception("No internet connection available")
