/*
 * Resolves a ConnectivityUtil from Koin, passing the optional qualifier and parameters through
 * unchanged.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.util.ConnectivityUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal fun KoinComponent.injectConnectivityUtil(
    qualifier: Qualifier? = null,
    parameters: ParametersDefinition? = null
): ConnectivityUtil {
    // Scoped components resolve from their own scope; any other component falls back to the root
    // scope.
    if(this is KoinScopeComponent) {
        return scope.get(qualifier, parameters)
    } else {
        return getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
    }
}
