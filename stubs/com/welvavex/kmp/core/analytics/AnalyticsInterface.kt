// Stands in for the maker's analytics contract (com.welvavex.kmp.core.analytics) and, as
// LogAnalytics, a desktop stand-in that records the identified user in the log.
package com.welvavex.kmp.core.analytics

import com.welvavex.kmp.util.info

interface AnalyticsInterface {
    /** Attaches the signed-in user's properties (such as UserId and UserName) to later events. */
    fun identifyUser(properties: Map<String, Any?>)

    /** Stops sending events until a user is identified again. */
    fun stopAnalytics()
}

class LogAnalytics : AnalyticsInterface {
    @Volatile
    var identifiedUser: Map<String, Any?>? = null
        private set

    override fun identifyUser(properties: Map<String, Any?>) {
        identifiedUser = properties
        info("Analytics: user identified $properties")
    }

    override fun stopAnalytics() {
        identifiedUser = null
        info("Analytics: stopped")
    }
}
