/*
 * Implements Ktorfit's ClassProvider, creating a fresh _DirectoryApiImpl bound to whichever
 * Ktorfit instance is passed.
 */
package com.welvavex.unity.api.util

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider

public class _DirectoryApiProvider : ClassProvider<DirectoryApi> {
    override fun create(_ktorfit: Ktorfit): DirectoryApi = _DirectoryApiImpl(_ktorfit = _ktorfit)
}
