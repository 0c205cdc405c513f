/*
 * Builds the quick action menus for the detail screen, the domain item context and the list, and
 * returns them as one JSON string. Each menu is a list of localized action names picked by the
 * GIS, create and form flags. Each name is then given a position counted from 1 in list order. The
 * three menus and the map flag go into a QuickActionConfig, which is serialized with the default
 * Json instance.
 */
package com.welvavex.data.sync.ebuildersync.config

import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionItem
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

import kotlinx.serialization.json.Json

object QuickActionsDomainItemConfig {
    /**
     * Builds the entire quick actions configuration structure
     * Supports three entry points for each detail type: details, domain item context, and list
     */
    fun buildConfig(
        gisEnabled: Boolean,
        canCreate: Boolean,
        isForm: Boolean
    ): String {
        // Define all possible actions
        val detailsActionsNames = mutableListOf<String>().apply {
            // Map-based actions appear only when GIS is enabled; with gisEnabled and canCreate
            // true and isForm false, the detail menu has seven entries, with Map at position 1 and
            // Discard local draft at 7.
            if (gisEnabled) {
                add(text(SharedRes.strings.map))
                add(text(SharedRes.strings.directions))
                add(text(SharedRes.strings.locate))
            }
            add(text(SharedRes.strings.attach))
            add(text(SharedRes.strings.sync))
            // Duplicate needs create permission and is hidden for forms.
            if (canCreate && !isForm) add(text(SharedRes.strings.duplicate))
            add(text(SharedRes.strings.discard_local_draft))
        }

        // The context menu never offers sync, duplicate or discard; without GIS it holds only
        // Attach.
        val domainItemContextActionNames = mutableListOf<String>().apply {
            if (gisEnabled) {
                add(text(SharedRes.strings.zoom))
                add(text(SharedRes.strings.directions))
            }
            add(text(SharedRes.strings.attach))
        }

        // Holds the detail menu's entries minus Map and Attach.
        val listActionNames = mutableListOf<String>().apply {
            if (gisEnabled) {
                add(text(SharedRes.strings.directions))
                add(text(SharedRes.strings.locate))
            }
            add(text(SharedRes.strings.sync))
            if (canCreate && !isForm) add(text(SharedRes.strings.duplicate))
            add(text(SharedRes.strings.discard_local_draft))
        }

        // Build the configuration structure with name references
        val config =
            QuickActionConfig(
                detailActions = detailsActionsNames.mapIndexed { index, name ->
                    QuickActionItem(name, index + 1)
                },
                domainItemContextActions = domainItemContextActionNames.mapIndexed { index, name ->
                    QuickActionItem(name, index + 1)
                },
                listActions = listActionNames.mapIndexed { index, name ->
                    QuickActionItem(name, index + 1)
                },
                showViewOnMap = gisEnabled
            )

        // Serialize to JSON string
        return Json.encodeToString(config)
    }
}
