/*
 * Reports whether a URL starts with the Unity API base URL; null gives false.
 */
@file:JvmName("MapApiServiceKt")

package com.welvavex.unity.api.mapApi

import com.welvavex.data.sync.unitysync.UnityApiConfiguration

fun isUnityService(url: String?): Boolean {
    return url?.startsWith(UnityApiConfiguration.baseURL) == true
}
