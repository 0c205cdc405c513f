/*
 * Provider class through which Ktorfit's ClassProvider mechanism builds a WebmapApi from a given
 * Ktorfit instance.
 */
package com.welvavex.data.repository.map.esri

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

public class _WebmapApiProvider : ClassProvider<WebmapApi> {
  override fun create(_ktorfit: Ktorfit): WebmapApi = _WebmapApiImpl(_ktorfit)
}
