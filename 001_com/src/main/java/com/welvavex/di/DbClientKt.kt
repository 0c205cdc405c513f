@file:JvmName("DbClientKt")

package com.welvavex.di

import org.koin.core.Koin
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

/** The koin scope id - scoped instances can be injected by this id */
const val SESSION_SCOPE_ID = "SESSION_SCOPE"


/** Inject a DB client of type T - sets to lazy resolution
 *
 * @param qualifier Optional name used to resolve a named instance
 */
// Resolution from the session scope is deferred until the value is read
inline fun <reified T : Any> DbClient.injectDB(qualifier: String? = null) =
    Computed<DbClient, T> { getKoin().getFromSessionScope(qualifier?.let { named(it) }) }

/**
 * Koin throws if no scope with SESSION_SCOPE_ID exists, so the session scope must be created
 * before any injected value is read.
 */
inline fun <reified T : Any> Koin.getFromSessionScope(qualifier: Qualifier? = null) =
    getScope(SESSION_SCOPE_ID).get<T>(qualifier)
