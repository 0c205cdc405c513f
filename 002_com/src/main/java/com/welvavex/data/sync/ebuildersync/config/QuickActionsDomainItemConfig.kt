/*
 * Builds a JSON quick-action configuration for domain items. It fills three ordered lists of
 * action labels, for the details, context and list views, and serializes them together with the
 * GIS flag. Map, directions, locate and zoom actions appear only when gisEnabled is true.
 * Duplicate appears only when creation is allowed and the item is not a form. Each list's order
 * becomes the rank of its actions, starting at 1.
 */
package com.welvavex.data.sync.ebuildersync.config

import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionItem
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.json.Json

object QuickActionsDomainItemConfig {
   fun buildConfig(gisEnabled: Boolean, canCreate: Boolean, isForm: Boolean) : String {

      // The ids are the text of shared string resources, not separate keys, so the value stored
      // for an action is that text.
      val detailsActionsIds: List<String> = mutableListOf<String>().apply  {
         if (gisEnabled) {
            add(SharedRes.strings.map.text())
            add(SharedRes.strings.directions.text())
            add(SharedRes.strings.locate.text())
         }
         add(SharedRes.strings.attach.text())
         add(SharedRes.strings.sync.text())

         // Duplicate is offered only for creatable non-form items. For example, canCreate true
         // with isForm true leaves it out.
         if (canCreate && !isForm) {
            add(SharedRes.strings.duplicate.text())
         }
         add(SharedRes.strings.discard_local_draft.text())
      }
      // The context list never includes sync, duplicate or discard. Without GIS it holds only
      // attach.
      val contextActionsIds = mutableListOf<String>().apply {
         if (gisEnabled) {
            add(SharedRes.strings.zoom.text())
            add(SharedRes.strings.directions.text())
         }
         add(SharedRes.strings.attach.text())
      }

      val listActionsIds: List<String> = mutableListOf<String>().apply {
         if (gisEnabled) {
            add(SharedRes.strings.directions.text())
            add(SharedRes.strings.locate.text())
         }
         add(SharedRes.strings.sync.text())
         if (canCreate && !isForm) {
            add(SharedRes.strings.duplicate.text())
         }
         add(SharedRes.strings.discard_local_draft.text())
      }

      // Ranks follow insertion order. With gisEnabled false and duplicate allowed, the details
      // list yields attach=1, sync=2, duplicate=3 and discard_local_draft=4.
      val quickActionConfig =
         QuickActionConfig(detailsActions = detailsActionsIds.mapIndexed { index, id ->
            QuickActionItem(
               id = id,
               rank = index + 1
            )
         },
            contextActions = contextActionsIds.mapIndexed { index, id ->
               QuickActionItem(
                  id = id,
                  rank = index + 1
               )
            },
            listActions = listActionsIds.mapIndexed { index, id ->
               QuickActionItem(
                  id = id,
                  rank = index + 1
               )
            },
            geoEnabled = gisEnabled
         )
      // geoEnabled mirrors gisEnabled, so the encoded JSON carries the same flag that chose the
      // map actions.
      return Json.encodeToString(quickActionConfig)
   }
}
