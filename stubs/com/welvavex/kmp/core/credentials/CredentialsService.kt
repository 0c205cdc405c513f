// Stands in for the maker's credentials service (com.welvavex.kmp.core.credentials): keeps the
// session's credential values and tokens in memory for the life of the program.
package com.welvavex.kmp.core.credentials

import java.util.concurrent.ConcurrentHashMap

class CredentialsService : CredentialsServiceInterface() {
    private val values = ConcurrentHashMap<String, String>()

    override fun get(key: String): String? = values[key]

    override fun set(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }
}
