/*
 * Supplies Ktorfit with the WelvavexConnectApi implementation: create hands the given Ktorfit
 * instance to _WelvavexConnectApiImpl and returns that object for Ktorfit to use.
 */
package com.welvavex.trimbleconnect.api

import androidx.compose.runtime.internal.StabilityInferred
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

@StabilityInferred(parameters = 1)
internal class _WelvavexConnectApiProvider(): ClassProvider<WelvavexConnectApi> {
    override fun create(_ktorfit: Ktorfit): WelvavexConnectApi {
        return _WelvavexConnectApiImpl(_ktorfit)
    }
}
