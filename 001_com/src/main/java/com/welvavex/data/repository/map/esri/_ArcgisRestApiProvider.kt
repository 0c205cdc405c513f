/*
 * Supplies Ktorfit with the ArcgisRestApi implementation through its ClassProvider hook. Each
 * create call wraps the given Ktorfit in a new _ArcgisRestApiImpl.
 */
package com.welvavex.data.repository.map.esri

import androidx.compose.runtime.internal.StabilityInferred
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider

@StabilityInferred(parameters = 1)
class _ArcgisRestApiProvider : ClassProvider<ArcgisRestApi> {
    override fun create(_ktorfit: Ktorfit): ArcgisRestApi {
        return _ArcgisRestApiImpl(_ktorfit)
    }
}
