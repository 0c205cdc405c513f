/*
 * Extension that lets a Ktorfit instance build its TokenApi implementation.
 */
@file:JvmName("_TokenApiImplKt")

package com.welvavex.unity.api.util

import de.jensklingenberg.ktorfit.Ktorfit

public fun Ktorfit.createTokenApi(): TokenApi = _TokenApiImpl(_ktorfit = this)
