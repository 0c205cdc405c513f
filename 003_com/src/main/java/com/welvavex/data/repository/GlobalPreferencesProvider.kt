/*
 * Provides the initializer that GlobalDataRepository passes to Kotlin's lazy for its global
 * preferences, fetching a PrefUtilsInterface from Koin by qualifier and optional parameters.
 */
package com.welvavex.data.repository

import com.welvavex.data.PrefUtilsInterface
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the preferences from the component's own scope, or from the root scope otherwise.
 */
class GlobalPreferencesProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier,
    private val parameters: ParametersDefinition?,
) : () -> PrefUtilsInterface {
    /**
     * Runs once, on first access of the lazy property. Each call performs a fresh Koin lookup.
     */
    override fun invoke() =
        if (koinComponent is KoinScopeComponent) {
            koinComponent.scope.get<PrefUtilsInterface>(qualifier, parameters)
        } else {
            koinComponent.getKoin().scopeRegistry.rootScope.get<PrefUtilsInterface>(qualifier, parameters)
        }
}
