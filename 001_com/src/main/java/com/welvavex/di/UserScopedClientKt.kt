/*
 * Resolves a T from Koin's SESSION_SCOPE scope, optionally by a named qualifier, inside a Computed
 * block.
 */
@file:JvmName("UserScopedClientKt")

package com.welvavex.di

import org.koin.core.qualifier.named

inline fun <reified T: Any> UserScopedClient.injectUserScoped(qualifier: String? = null): Computed<UserScopedClient, T> = Computed {
    val q = qualifier?.let { named(it) }
    // Koin's getScope throws if no scope with this id exists, so the session scope must be created
    // before this block runs.
    getKoin()
        .getScope("SESSION_SCOPE")
        .get(T::class, q, null)
}
