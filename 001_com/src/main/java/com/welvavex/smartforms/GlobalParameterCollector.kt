/*
 * Writes each emitted GlobalParameter's val_ into smartFormsBaseUrl and logs it; a null parameter
 * or a null val_ leaves the URL unchanged and only logs that it is empty.
 */
package com.welvavex.smartforms

import com.welvavex.kmp.util.info
import tables.bootstrap.GlobalParameter
import kotlinx.coroutines.flow.FlowCollector

// The service is passed via constructor to allow setting the URL
class GlobalParameterCollector(
    private val service: SmartFormsService
) : FlowCollector<GlobalParameter?> {
    override suspend fun emit(globalParameter: GlobalParameter?) {
        globalParameter?.val_?.let {
            info("Setting SmartForms URL from GlobalParameter: $it")
            service.smartFormsBaseUrl = it
        } ?: run {
            info("SmartForms URL is empty")
        }
    }
}
