/*
 * Adds an extension on Ktorfit that builds the ArcgisRestApi implementation bound to it.
 */
@file:JvmName("_ArcgisRestApiImplKt")

package com.welvavex.data.repository.map.esri

import de.jensklingenberg.ktorfit.Ktorfit

public fun Ktorfit.createArcgisRestApi(): ArcgisRestApi = _ArcgisRestApiImpl(this)
