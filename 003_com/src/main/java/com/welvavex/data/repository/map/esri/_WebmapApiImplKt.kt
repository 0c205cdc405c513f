/*
 * Extension that lets a Ktorfit instance produce a WebmapApi implementation.
 */
package com.welvavex.data.repository.map.esri

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

public fun Ktorfit.createWebmapApi(): WebmapApi = _WebmapApiImpl(this)
