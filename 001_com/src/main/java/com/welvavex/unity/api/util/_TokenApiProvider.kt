/*
 * Implements Ktorfit's ClassProvider, creating a fresh _TokenApiImpl for whichever Ktorfit
 * instance is passed.
 */
package com.welvavex.unity.api.util

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider

public class _TokenApiProvider : ClassProvider<TokenApi> {
    override fun create(_ktorfit: Ktorfit): TokenApi = _TokenApiImpl(_ktorfit = _ktorfit)
}
