/*
 * Extension that lets a Ktorfit instance build its DirectoryApi implementation.
 */
@file:JvmName("_DirectoryApiImplKt")

package com.welvavex.unity.api.util

import de.jensklingenberg.ktorfit.Ktorfit

public fun Ktorfit.createDirectoryApi(): DirectoryApi = _DirectoryApiImpl(_ktorfit = this)
