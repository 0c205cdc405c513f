/*
 * Acts as a no-argument function that yields a PrefUtilsInterface from Koin, resolving it again on
 * every invoke with the stored qualifier and parameters from the component's scope or the root
 * scope.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.PrefUtilsInterface
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class AllActivitySyncPrefUtilsProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Any? {
    override fun invoke(): Any? {
        // Resolve from the component's own scope if it has one, otherwise from the root scope
        val any = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin()
                .scopeRegistry
                .rootScope
        }
        // If no PrefUtilsInterface definition matches the qualifier, Koin's get throws rather than
        // returning null.
        val prefUtils = any.get<PrefUtilsInterface>(PrefUtilsInterface::class, qualifier, parameters)
        return prefUtils
    }
}
