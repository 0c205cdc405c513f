/*
 * Shared map keys and a file URL prefix; JvmName places them in class MapRepositoryKt for Java
 * callers.
 */
@file:JvmName("MapRepositoryKt")

package com.welvavex.presenter.map

const val FILE_URL_PREFIX = "file://"

const val DOMAIN_ITEM_GRAPHIC_ID_KEY = "__id"
const val DOMAIN_ITEM_STATUS_GROUP_KEY = "domainItemStatusGroup"

const val GRAPHIC_OVERLAY_ITEM_SELECTED_KEY = "__selected"
