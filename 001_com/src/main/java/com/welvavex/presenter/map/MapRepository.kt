/*
 * String constants shared across the map package: a file URL prefix plus several attribute key
 * names.
 */
package com.welvavex.presenter.map

const val FILE_URL_PREFIX = "file://"

const val DOMAIN_ITEM_GRAPHIC_ID_KEY = "__id"
const val DOMAIN_ITEM_STATUS_GROUP_KEY = "domainItemStatusGroup"
const val GRAPHIC_OVERLAY_ITEM_SELECTED_KEY = "__selected"
const val ASSET_TYPE_ATTRIBUTE: String = "ASSETTYPE"
