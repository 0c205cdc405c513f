/*
 * Lazily resolves a GlobalDatabase through Koin, passing the qualifier and the parameter supplier
 * on unchanged. A receiver that is a KoinScopeComponent resolves from its own scope, and any other
 * KoinComponent falls back to the container's root scope.
 */
package com.welvavex.presenter.settings

import com.welvavex.global.GlobalDatabase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class GlobalDatabaseInjector(
    private val injectReceiver: KoinComponent, private val qualifier: Qualifier?, private val parameters:  (() -> ParametersHolder)?): () -> GlobalDatabase {

    override fun invoke(): GlobalDatabase {
        return if (injectReceiver is KoinScopeComponent) {
            injectReceiver.scope.get(qualifier = qualifier, parameters = parameters)
        } else {
            injectReceiver.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
        }
    }
}
