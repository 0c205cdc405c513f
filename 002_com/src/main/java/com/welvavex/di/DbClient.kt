/*
 * Resolves dependencies from the Koin scope whose id is SESSION_SCOPE_ID; injectDB defers the
 * lookup inside a Computed and turns a string qualifier into a named one, while
 * getFromSessionScope looks up immediately.
 */
package com.welvavex.di

import org.koin.core.Koin
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

const val SESSION_SCOPE_ID = "SESSION_SCOPE"

inline fun <reified T : Any> DbClient.injectDB(qualifier: String? = null): Computed<DbClient, T> {
    return Computed {
        koin.let {
            val qual = if (qualifier == null) null else named(qualifier)
            val scope = it.getScope(SESSION_SCOPE_ID)
            scope.get<T>(qual)
        }
    }
}

/**
 * Retrieve dependency from the session scope.
 */
inline fun <reified T : Any> Koin.getFromSessionScope(qualifier: Qualifier? = null): T {
    val scope = getScope(SESSION_SCOPE_ID)
    return scope.get(qualifier)
}
