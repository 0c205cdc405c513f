package com.welvavex.map

import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.workitems.WorkItemProgramTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The offline map areas of a web map, downloaded from the map portal. */
class MapOfflineAreaTest : WorkItemProgramTest() {

    @Test
    fun `an area of the web map is downloaded into its offline maps folder`() {
        val area = run("offline-download wm-2 area-1").single()
        // The size is matched as any digits because it depends on the downloaded package.
        assertTrue(Regex("displayName=Downtown, portalItemId=area-1, size=\\d+, webMapId=wm-2, downloaded=true").containsMatchIn(area), area)
        assertTrue(koin<MapHelperInterface>().areOfflineMapsAvailableForWebMap("wm-2"))
    }

    @Test
    fun `an area the web map does not have, or a web map the portal does not share, is not downloaded`() {
        // area-9 fails to find a portal item. Downloading from wm-1, which the portal does not
        // share, fails during the download instead.
        assertEquals(listOf("error: DOWNLOAD_OFFLINE_MAP_TASK_UNABLE_TO_FIND_THE_PORTAL_ITEM", "error: DOWNLOAD_OFFLINE_MAP_TASK_UNEXPECTED_ERROR_DURING_DOWNLOAD"),
            run("offline-download wm-2 area-9", "offline-download wm-1 area-1"))
        // Neither left a package of the web map
        assertTrue(!koin<MapHelperInterface>().areOfflineMapsAvailableForWebMap("wm-1"))
        // No area of wm-1 was recorded, and offline-area 1 finds none.
        assertEquals(listOf("[]", "error: no offline map area 1"), run("offline-areas wm-1", "offline-area 1"))
    }
}
