/*
 * Supplies UnityApi through Ktorfit's ClassProvider contract, so Ktorfit can build the
 * implementation from a given instance.
 */
package com.welvavex.unity.api

import androidx.compose.runtime.internal.StabilityInferred
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

@StabilityInferred(parameters = 1)
public class _UnityApiProvider: ClassProvider<UnityApi> {
	/**
	 * Returns a new implementation on every call.
	 */
	override fun create(_ktorfit: Ktorfit): UnityApi {
		return _UnityApiImpl(_ktorfit)
	}
	
}
