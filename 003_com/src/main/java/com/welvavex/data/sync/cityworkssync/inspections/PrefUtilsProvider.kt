/*
 * Supplies a PrefUtilsInterface lazily as a zero-argument function, doing a fresh Koin lookup with
 * the stored qualifier and parameters each time it is invoked.
 */
package com.welvavex.data.sync.cityworkssync.inspections

import com.welvavex.data.PrefUtilsInterface
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [PrefUtilsInterface] from the component's own scope, or from the root scope otherwise.
 */
class PrefUtilsProvider(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<PrefUtilsInterface> {
    /**
     * The opt-in covers reaching the root scope through scopeRegistry, which Koin marks as
     * internal API.
     */
    @OptIn(KoinInternalApi::class)
    override operator fun invoke(): PrefUtilsInterface = if (thisInject is KoinScopeComponent)
        /**
         * Scoped components resolve from their own scope, and the parameters lambda is passed on
         * without being called here.
         */
        thisInject.scope.get<PrefUtilsInterface>(qualifier, parameters)
    else
        thisInject.getKoin().scopeRegistry.rootScope.get<PrefUtilsInterface>(qualifier, parameters)
}
