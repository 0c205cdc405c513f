/*
 * Supplies a GlobalDatabase from Koin on demand. The stored qualifier and parameter definition are
 * forwarded unchanged, so every invocation performs a fresh lookup.
 */
package com.welvavex.presenter.settings

import com.welvavex.global.GlobalDatabase

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class GlobalDatabaseLookup(
    private val injector: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> GlobalDatabase {

    // Scoped components resolve from their own scope, others from the root scope.
    override fun invoke(): GlobalDatabase = if (injector is KoinScopeComponent) {
        // The is-check smart-casts the injector, which exposes its own scope property here.
        injector.scope.get(GlobalDatabase::class, qualifier, parameters)
    } else injector.getKoin().scopeRegistry.rootScope.get(GlobalDatabase::class, qualifier, parameters)
}
