package com.welvavex.data.repository.domainitem

import com.welvavex.data.PrefUtilsInterface
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [PrefUtilsInterface] from the component's own scope when it has one,
 * otherwise from the Koin root scope.
 */
class DomainItemRepositoryPrefUtilsGetter(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> PrefUtilsInterface {

    /**
     * A KoinScopeComponent resolves from its own scope, so scoped definitions are found; any other
     * component sees only root-scope definitions. Qualifier and parameters pass through unchanged.
     */
    override fun invoke(): PrefUtilsInterface =
        if (component is KoinScopeComponent) {
            component.scope.get<PrefUtilsInterface>(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<PrefUtilsInterface>(qualifier, parameters)
        }
}
