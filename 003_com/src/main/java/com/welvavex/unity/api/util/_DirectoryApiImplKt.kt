/*
 * Builds the directory API from this Ktorfit instance's base URL, HTTP client and a converter
 * helper bound to it.
 */
package com.welvavex.unity.api.util

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

/** [Ktorfit.create] implementation for  [DirectoryApi] */
internal fun Ktorfit.createDirectoryApi(): DirectoryApi {
  return _DirectoryApiImpl(baseUrl, httpClient, KtorfitConverterHelper(ktorfit = this))
}
