/*
 * Invokable Koin lookup that fetches PrefUtilsInterface on every call. The stored qualifier and
 * parameters are forwarded as given, and the untyped Any? result has to be cast by the caller.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import com.welvavex.data.PrefUtilsInterface
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Used for Koin
 */
class ServiceRequestSyncPrefUtilsGetter(val koinComponent: KoinComponent, private val qualifier: Qualifier?, private val parameters: (() -> ParametersHolder)?) : () -> Any? {
    /**
     * Invoke : return instance
     */
    override operator fun invoke(): Any? {
        // Uses the component's scope when it is a KoinScopeComponent, and otherwise the root scope
        // from its Koin instance.
        return if (koinComponent is KoinScopeComponent) koinComponent.scope.get(PrefUtilsInterface::class, qualifier, parameters)
        else koinComponent.getKoin().scopeRegistry.rootScope.get(PrefUtilsInterface::class, qualifier, parameters)
    }
}
