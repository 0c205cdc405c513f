/*
 * Builds one fixed card layout for activity list entries and hands it out through the companion
 * object's accessor. The layout has three badges, a title with fallback text, a subtitle and three
 * single-field rows.
 */
package com.welvavex.data.repository.ebuilder.workflows

import com.welvavex.data.sync.ebuildersync.ActivityCoreAttributes
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Defines the configuration for the card objects in the list of activities.
 */
class ActivityCardConfig {
  companion object {
    /**
     * Built once, when the companion is first initialized. The two date labels are resolved
     * through text() and the creation-date column name at that moment, then kept inside the row
     * strings.
     */
    private val activityCardConfig =
      ActivityCardConfigData(
        badges =
          listOf(
            Badge("single_field_classification_short_code"),
            Badge("single_field", listOf("Status")),
            Badge("single_field_in_my_court")
          ),
        title =
          listOf(
            Title(
              "single_field",
              listOf("Subject"),
              "No Subject",
              "Title generated after sync"
            )
          ),
        subtitle =
          listOf(
            Subtitle(
              "single_field",
              listOf("displayName|ProcessDocument|FormDocument|internalId")
            )
          ),
        rows =
          listOf(
            listOf(Row("single_field", listOf("CurrentStep"))),
            listOf(Row("single_field_date", listOf("'${text(SharedRes.strings.activity_card_create_date)}: '+${ActivityCoreAttributes.creationDate.property.columnName()}"))),
            listOf(Row("single_field_date", listOf("'${text(SharedRes.strings.activity_card_due_date)}: '+projectedEndDate|DueDate|DateDue")))
          )
      )

    /**
     * Returns the same shared instance on every call rather than building a new one.
     */
    fun getActivityCardConfig(): ActivityCardConfigData {
      return activityCardConfig
    }
  }
}
