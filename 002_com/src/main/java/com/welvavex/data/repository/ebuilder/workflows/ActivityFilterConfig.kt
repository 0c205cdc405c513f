/*
 * Holds two JSON strings that each list filterable attributes by column name: work_order_status,
 * projectedEndDate and searchIn.
 */
package com.welvavex.data.repository.ebuilder.workflows

object ActivityFilterConfig {

    /**
     * trimIndent strips the shared leading indentation, so each JSON line starts at column zero.
     */
    val config = """
        {
          "filterableAttributes": [
            {
              "columnName": "work_order_status"
            },
            {
              "columnName": "projectedEndDate"
            }, 
            {
              "columnName": "searchIn"
            }
          ]
        }
    """.trimIndent()

    /**
     * Same text as config, character for character; editing one leaves the other unchanged.
     */
    val allActivitiesConfig = """
        {
          "filterableAttributes": [
            {
              "columnName": "work_order_status"
            },
            {
              "columnName": "projectedEndDate"
            }, 
            {
              "columnName": "searchIn"
            }
          ]
        }
    """.trimIndent()
}
