/*
 * Lets Ktorfit obtain WeatherApi through ClassProvider, building the same implementation from the
 * instance's base URL, client and a new converter helper.
 */
package com.welvavex.weather

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

public class _WeatherApiProvider : ClassProvider<WeatherApi> {
  public override fun create(_ktorfit: Ktorfit): WeatherApi = _WeatherApiImpl(_ktorfit.baseUrl,
      _ktorfit.httpClient, KtorfitConverterHelper(_ktorfit))
}
