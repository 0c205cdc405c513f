/*
 * Resolves a PrefUtilsInterface from Koin for the given component, using the given qualifier and
 * parameters. A component that has its own scope resolves from that scope, and any other component
 * resolves from the root scope.
 */
package com.welvavex.data.sync.common

import com.welvavex.data.PrefUtilsInterface
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Typed as () -> Any? while invoke narrows the result to PrefUtilsInterface?.
 */
class PrefUtilsLookup(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?): () -> Any? {
    override fun invoke(): PrefUtilsInterface? {
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
