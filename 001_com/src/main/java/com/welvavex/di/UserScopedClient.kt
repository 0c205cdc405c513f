/*
 * Marker interface giving implementers Koin access, which the session-scoped injection extension
 * needs.
 */
package com.welvavex.di

import org.koin.core.component.KoinComponent

interface UserScopedClient : KoinComponent
