package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.util.ConnectivityUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Lazily supplies [ConnectivityUtil] from the component's own scope when it has one,
 * otherwise from Koin's root scope.
 */
internal class ConnectivityUtilLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> Any {
    /**
     * Scoped components resolve through their own scope, so scope-bound ConnectivityUtil
     * definitions apply.
     */
    override fun invoke(): Any =
        if (component is KoinScopeComponent) {
            component.scope.get(ConnectivityUtil::class, qualifier, parameters)
        } else {
            // Otherwise the root scope is used, with the same qualifier and parameters.
            component.getKoin().scopeRegistry.rootScope.get(ConnectivityUtil::class, qualifier, parameters)
        }
}
