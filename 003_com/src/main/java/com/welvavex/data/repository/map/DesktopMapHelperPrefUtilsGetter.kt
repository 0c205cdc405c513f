package com.welvavex.data.repository.map

import com.welvavex.data.PrefUtilsInterface
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [PrefUtilsInterface] from the component's own scope when it has one,
 * otherwise from the Koin root scope.
 */
class DesktopMapHelperPrefUtilsGetter(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> PrefUtilsInterface {

    /**
     * Scope-aware components look up their own scope; plain KoinComponents fall back to the root
     * scope. Both branches forward the same qualifier and parameters factory.
     */
    override fun invoke(): PrefUtilsInterface =
        if (component is KoinScopeComponent) {
            component.scope.get<PrefUtilsInterface>(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<PrefUtilsInterface>(qualifier, parameters)
        }
}
