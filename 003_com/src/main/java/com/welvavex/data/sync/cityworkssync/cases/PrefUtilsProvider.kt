/*
 * Supplies PrefUtilsInterface from Koin on demand as a Function0. It keeps the component, the
 * qualifier and the parameter factory until invoke is called.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.data.PrefUtilsInterface
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves PrefUtilsInterface from the component's own scope if it has one, otherwise from the root scope.
internal class PrefUtilsProvider(val koinComponent:KoinComponent, val qualifier: Qualifier?, val parameters: (() -> ParametersHolder)?) :Function0<Any?>{
    /**
     * Narrows Function0's Any? result to PrefUtilsInterface; Koin's get throws when no matching
     * definition exists.
     */
    operator override fun invoke(): PrefUtilsInterface {
        val component = koinComponent
        val requestedQualifier = qualifier
        val requestedParameters = parameters
        return if (component is KoinScopeComponent) component.scope.get<PrefUtilsInterface>(requestedQualifier, requestedParameters) else component.getKoin().scopeRegistry.rootScope.get<PrefUtilsInterface>(requestedQualifier, requestedParameters)
    }
}
