/*
 * Builds the quick-action settings for GIS feature items as a JSON string, naming each action by
 * its localized display text. Detail and list label lists are turned into QuickActionItem entries
 * numbered by position, then wrapped in a QuickActionConfig and serialized with the default Json
 * instance.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object QuickActionsGisFeatureItemConfig {

    fun buildConfig(isOpenInWebSupported: Boolean): String {
        // Detail order is zoom, locate, directions, then open in web app only when supported.
        val detailsActionNames = buildList {
            add(text(SharedRes.strings.zoom))
            add(text(SharedRes.strings.locate))
            add(text(SharedRes.strings.directions))
            if (isOpenInWebSupported) {
                add(text(SharedRes.strings.open_in_web_app))
            }
        }

        // These actions go to listActions, and domainItemContextActions stays empty. Open in web app comes
        // before view asset details, so that item gets index 3 with web support and 2 without.
        val listActions = buildList {
            add(text(SharedRes.strings.zoom_to_location))
            if (isOpenInWebSupported) {
                add(text(SharedRes.strings.open_in_web_app))
            }
            add(text(SharedRes.strings.view_asset_details))
        }
        // sortOrder is index + 1, so directions (index 2) gets 3, and open in web app, when
        // present, gets 4.
        val config = QuickActionConfig(
            detailActions = detailsActionNames.mapIndexed { index, name ->
                QuickActionItem(
                    action = name,
                    sortOrder = index + 1
                )
            },
            domainItemContextActions = emptyList(),
            listActions = listActions.mapIndexed { index, name ->
                QuickActionItem(
                    action = name,
                    sortOrder = index + 1
                )
            }
        )

        return Json.encodeToString(config)
    }
}
