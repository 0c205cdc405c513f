/*
 * Extension that builds a UnityOAuthAPI implementation directly from a Ktorfit instance.
 */
package com.welvavex.unity.api

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper

public fun Ktorfit.createUnityOAuthAPI(): UnityOAuthAPI = _UnityOAuthAPIImpl(this)
