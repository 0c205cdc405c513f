/*
 * Reads offline map areas from the config database as a list, filtered by web map id when one is
 * given.
 */
package com.welvavex.presenter.map

import tables.map.OfflineMapArea

suspend fun MapRepository.selectOfflineMapAreas(webMapId: String?): List<OfflineMapArea> =
    if (webMapId.isNullOrBlank()) {
        configDatabase.offlineMapAreaQueries.selectAll().executeAsList()
    } else {
        configDatabase.offlineMapAreaQueries.selectAllByWebMapId(webMapId).executeAsList()
    }
