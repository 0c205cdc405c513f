/*
 * Resolves a ConfigCache through Koin when invoked, so a holder of this function can defer the
 * lookup until it needs the cache, passing the stored qualifier and parameters each time.
 */
package com.welvavex.data

import com.welvavex.data.cache.ConfigCache
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ConfigCacheInjector(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Any(), Function0<ConfigCache> {
    /**
     * The lookup runs on every call; whether the same instance comes back depends on how
     * ConfigCache is declared in the Koin module.
     */
    public override operator fun invoke(): ConfigCache {
        // Scoped components resolve from their own scope, others from the root scope
        return if (receiver is KoinScopeComponent) {
            receiver.scope.get<ConfigCache>(qualifier = qualifier, parameters = parameters)
        } else {
            receiver.getKoin().get<ConfigCache>(qualifier = qualifier, parameters = parameters)
        }
    }
}
