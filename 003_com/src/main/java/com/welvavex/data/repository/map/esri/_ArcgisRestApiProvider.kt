/*
 * Ktorfit class provider that builds _ArcgisRestApiImpl from the given Ktorfit's base URL, client
 * and converter helper, exactly as createArcgisRestApi does.
 */
package com.welvavex.data.repository.map.esri

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

public class _ArcgisRestApiProvider : ClassProvider<ArcgisRestApi> {
  public override fun create(_ktorfit: Ktorfit): ArcgisRestApi =
    _ArcgisRestApiImpl(_ktorfit.baseUrl, _ktorfit.httpClient, KtorfitConverterHelper(_ktorfit))
}
