/*
 * Koin factory that, when invoked, looks up a PrefUtilsInterface with the given qualifier and
 * parameters, and returns it typed as Any.
 */
package com.welvavex.presenter.map

import com.welvavex.data.PrefUtilsInterface
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class PrefUtilsProvider(
    private val inject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<Any> {

    override fun invoke(): Any {

        // A scope component resolves within its own scope; any other component falls back to the
        // global root scope.
        return if (inject is KoinScopeComponent) {
            inject.scope.get(PrefUtilsInterface::class, qualifier, parameters)
        } else {
            inject.getKoin().scopeRegistry.rootScope.get(PrefUtilsInterface::class, qualifier, parameters)
        }


    }
}
