/*
 * Hands out SmartFormsApi instances through Ktorfit's ClassProvider hook. create builds the same
 * _SmartFormsApiImpl as createSmartFormsApi, from the given Ktorfit's base URL, HTTP client and a
 * converter helper around that Ktorfit.
 */
package com.welvavex.smartforms

import androidx.compose.runtime.internal.StabilityInferred
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

@Suppress(
    "UNCHECKED_CAST",
    "USELESS_CAST",
    "UNUSED_ANONYMOUS_PARAMETER",
    "REDUNDANT_PROJECTION",
    "RedundantVisibilityModifier",
    "UNUSED_PARAMETER",
    "RemoveRedundantBackticks",
    "ObjectLiteralToLambda",
    "SpellCheckingInspection"
)
@StabilityInferred(parameters = 1)
class _SmartFormsApiProvider : ClassProvider<SmartFormsApi> {
    /**
     * Each call builds a new instance; nothing is cached between calls.
     */
    override fun create(_ktorfit: Ktorfit): SmartFormsApi =
        _SmartFormsApiImpl(_ktorfit.baseUrl, _ktorfit.httpClient, KtorfitConverterHelper(_ktorfit))
}
