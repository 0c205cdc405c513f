/*
 * A zero-argument function that resolves a PrefUtilsInterface from Koin only when it is invoked,
 * so the lookup is deferred until first use.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.PrefUtilsInterface
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class PrefUtilsInjector1(private val thisInject: KoinComponent, private val qualifier: Qualifier?, private val parameters: (() -> ParametersHolder)?) : (() -> Any?) {
    /**
     * Looks in the component's own scope when it is a KoinScopeComponent, otherwise in the root
     * scope of its Koin instance; qualifier and parameters pass through unchanged.
     */
    override fun invoke(): Any =
        (if (thisInject is KoinScopeComponent) thisInject.scope.get(PrefUtilsInterface::class, qualifier, parameters) else thisInject.getKoin().scopeRegistry.rootScope.get(
            PrefUtilsInterface::class,
            qualifier,
            parameters,
        ))
}
