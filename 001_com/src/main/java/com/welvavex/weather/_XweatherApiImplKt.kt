/*
 * Extension that creates the XweatherApi implementation backed by the receiver Ktorfit instance.
 */
package com.welvavex.weather

import de.jensklingenberg.ktorfit.Ktorfit

public fun Ktorfit.createXweatherApi(): XweatherApi {
	return _XweatherApiImpl(this)
}
