package com.welvavex.unity.api.util

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

/** The provider for the [DirectoryApi] [Ktorfit.create] method */
public class _DirectoryApiProvider : ClassProvider<DirectoryApi> {
  /** The provider method used by the [Ktorfit.create] method */
  public override fun create(_ktorfit: Ktorfit): DirectoryApi {
    // Same construction as createDirectoryApi, so both entry points yield equivalent instances,
    // each with its own helper.
    return _DirectoryApiImpl(
      _ktorfit.baseUrl,
      _ktorfit.httpClient,
      KtorfitConverterHelper(ktorfit = _ktorfit)
    )
  }
}
