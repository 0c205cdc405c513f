/*
 * Extension that wires a Ktorfit instance's base URL and client into _ArcgisRestApiImpl.
 */
@file:JvmName("_ArcgisRestApiImplKt")

package com.welvavex.data.repository.map.esri

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

public fun Ktorfit.createArcgisRestApi(): ArcgisRestApi =
    _ArcgisRestApiImpl(this.baseUrl, this.httpClient, KtorfitConverterHelper(this))
