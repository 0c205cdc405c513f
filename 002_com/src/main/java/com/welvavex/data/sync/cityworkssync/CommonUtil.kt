/*
 * Builds an offline map area key from webMapId and displayName; a null displayName yields the
 * suffix "_null".
 */
package com.welvavex.data.sync.cityworkssync

import tables.map.OfflineMapArea

fun OfflineMapArea.getIdentifier(): String =
    webMapId + "_" + displayName?.replace(" ", "")?.lowercase()
