/*
 * Gives any Ktorfit instance a factory for MapApi, bound to its base URL.
 */
package com.welvavex.unity.api.mapApi

import de.jensklingenberg.ktorfit.Ktorfit

public fun Ktorfit.createMapApi(): MapApi = _MapApiImpl(this)
