/*
 * Supplies MapApi through Ktorfit's ClassProvider hook, building each instance on the Ktorfit
 * passed to create.
 */
package com.welvavex.unity.api.mapApi

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider

public class _MapApiProvider : ClassProvider<MapApi> {
  override fun create(_ktorfit: Ktorfit): MapApi = _MapApiImpl(_ktorfit)
}
