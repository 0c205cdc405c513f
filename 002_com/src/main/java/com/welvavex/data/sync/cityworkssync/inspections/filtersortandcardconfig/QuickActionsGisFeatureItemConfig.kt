/*
 * Builds the quick-action configuration for GIS feature items as a JSON string. It follows the
 * same steps as the activities builder, except that the last list action opens asset details
 * instead of activity details.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal object QuickActionsGisFeatureItemConfig {
    fun buildConfig(isOpenInWebSupported : Boolean): String {
        // With the flag set, the detail actions are zoom=1, locate=2, directions=3 and
        // open_in_web_app=4. Without it, only the first three remain.
        val details = buildList {
            add(text(SharedRes.strings.zoom))
            add(text(SharedRes.strings.locate))
            add(text(SharedRes.strings.directions))
            if(isOpenInWebSupported){
                add(text(SharedRes.strings.open_in_web_app))
            }
        }.mapIndexed { index, action ->
            QuickActionItem(action, index + 1)
        }

        // If open in web app is not supported, view_asset_details takes sortOrder 2. Otherwise it
        // takes 3.
        val list = buildList {
            add(text(SharedRes.strings.zoom_to_location))
            if(isOpenInWebSupported){
                add(text(SharedRes.strings.open_in_web_app))
            }
            add(text(SharedRes.strings.view_asset_details))
        }.mapIndexed { index, action ->
            QuickActionItem(action, index + 1)
        }


        // The context actions are always an empty list.
        val config = QuickActionConfig(
            detailActions = details,
            domainItemContextActions = listOf(),
            listActions = list
        )

        // The result is serialized with the default Json settings.
        return Json.encodeToString(config)
    }

}
