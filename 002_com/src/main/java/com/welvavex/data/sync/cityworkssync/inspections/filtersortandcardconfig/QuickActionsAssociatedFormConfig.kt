/*
 * Holds a fixed JSON quick-action configuration for associated forms, with only edit and delete
 * list actions.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

 object QuickActionsAssociatedFormConfig {
    /**
     * The edit and delete labels are interpolated when the object is first initialized. trimIndent
     * then removes the shared leading indentation. The sort orders are fixed at 1 and 2, and both
     * other arrays stay empty.
     */
    val config = """
            {
              "detailActions": [
                   
                ],
                "domainItemContextActions": [
              
                 ],
                "listActions": [
                    {
                        "action": "${text(SharedRes.strings.edit)}",
                        "sortOrder": 1
                    },
                    {
                        "action": "${text(SharedRes.strings.delete)}",
                        "sortOrder": 2
                    }
                ]
            }
            """.trimIndent()
}
