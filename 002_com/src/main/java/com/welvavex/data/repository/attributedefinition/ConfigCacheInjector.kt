/*
 * Supplies a ConfigCacheInterface on each call by resolving it through Koin with the stored
 * qualifier and parameters; as a function type it can be passed wherever a provider lambda is
 * expected.
 */
package com.welvavex.data.repository.attributedefinition

import com.welvavex.data.cache.ConfigCacheInterface
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [ConfigCacheInterface] from the component's own scope, or from the root scope when it has none.
 */
class ConfigCacheInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ConfigCacheInterface {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): ConfigCacheInterface {
        return if (thisInject is KoinScopeComponent) {
            thisInject.scope.get(qualifier = qualifier, parameters = parameters)
        } else {
            // Components without a scope fall back to the root scope of their Koin instance.
            thisInject.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
        }
    }
}
