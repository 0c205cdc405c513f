/*
 * Builds quick-action JSON from ordered label lists, adding an open-in-web action only when
 * isOpenInWebSupported is true, and serializes a QuickActionConfig with the default
 * kotlinx.serialization Json instance.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

object QuickActionsActivitiesFeatureItemConfig {

    fun buildConfig(isOpenInWebSupported:Boolean): String {

        val detailsActionNames = buildList {
            add(text(SharedRes.strings.zoom))
            add(text(SharedRes.strings.locate))
            add(text(SharedRes.strings.directions))
            if (isOpenInWebSupported)
                add(text(SharedRes.strings.open_in_web_app))
        }
        // Position decides sort order, so with the flag false view_activity_details moves from 3
        // to 2.
        val listActions = buildList {
            add(text(SharedRes.strings.zoom_to_location))
            if (isOpenInWebSupported)
                add(text(SharedRes.strings.open_in_web_app))
            add(text(SharedRes.strings.view_activity_details))
        }
        // Each label's sortOrder is its index plus one: zoom 1, locate 2, directions 3, open in
        // web 4.
        val detailsActions = detailsActionNames.mapIndexed { i, name -> QuickActionItem(name, i + 1) }
        val listActionsConfig = listActions.mapIndexed { i, name -> QuickActionItem(name, i + 1) }
        // No context actions are offered here.
        val domainItemActions = emptyList<QuickActionItem>()
        return kotlinx.serialization.json.Json.encodeToString(
            QuickActionConfig.serializer(),
            QuickActionConfig(detailsActions, domainItemActions, listActionsConfig)
        )
    }
}
