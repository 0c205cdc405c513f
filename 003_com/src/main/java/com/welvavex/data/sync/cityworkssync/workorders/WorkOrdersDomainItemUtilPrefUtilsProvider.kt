/*
 * Resolves a PrefUtilsInterface through Koin on every invocation, passing along the qualifier and
 * parameters given at construction. Being a Function0, it can be used as a deferred lookup.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.data.PrefUtilsInterface
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class WorkOrdersDomainItemUtilPrefUtilsProvider(
  private val `thisInject`: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : Function0<Any?> {
  override fun invoke(): Any? {
    // Scope-aware components are served from their own scope. All others are served from the root
    // scope of their Koin instance.
    return if (`thisInject` is KoinScopeComponent) {
          `thisInject`.scope.get<PrefUtilsInterface>(qualifier, parameters)
        } else {
          `thisInject`.getKoin().scopeRegistry.rootScope.get<PrefUtilsInterface>(qualifier, parameters)
        }
  }
}
