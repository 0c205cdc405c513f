/*
 * ClassProvider that builds the XweatherApi implementation for whichever Ktorfit instance is
 * passed to create.
 */
package com.welvavex.weather

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider

public class _XweatherApiProvider : ClassProvider<XweatherApi> {
	override fun create(_ktorfit: Ktorfit): XweatherApi = _XweatherApiImpl(_ktorfit)}
