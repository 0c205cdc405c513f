package com.welvavex.data.repository.map

import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import tables.map.MapService

/**
 * True when the service is served by the Unity server, that is its REST URL starts with the Unity
 * base URL.
 */
fun MapService.isUnityService(): Boolean = com.welvavex.unity.api.mapApi.isUnityService(resturl)

/**
 * The Unity server's token route for this map service (the one UnityApi.getTokenForMapServicesById
 * calls), where a Unity service's authorization token is fetched.
 */
fun MapService.getAuthTokenUrl(): String = "${UnityApiConfiguration.baseURL}api/mapservices/$_id/token"
