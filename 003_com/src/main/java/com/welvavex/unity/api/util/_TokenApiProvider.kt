/*
 * Supplies TokenApi instances from a Ktorfit object through the ClassProvider interface.
 */
package com.welvavex.unity.api.util

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

/**
 * A TokenApi implementation provider.
 */
class _TokenApiProvider : ClassProvider<TokenApi> {
  /**
   * Each call builds a new implementation and converter helper sharing the Ktorfit client.
   */
  override fun create(_ktorfit: Ktorfit): TokenApi = _TokenApiImpl(_ktorfit.baseUrl,
      _ktorfit.httpClient,
  KtorfitConverterHelper(_ktorfit))}
