/*
 * A marker for Koin-aware classes; injectDB is defined as an extension on it.
 */
package com.welvavex.di

import org.koin.core.component.KoinComponent

interface DbClient : KoinComponent
