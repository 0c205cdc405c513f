/*
 * Holds a constant JSON configuration with empty detail and context arrays and two list actions.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

 object QuickActionsELMConfig {
    /**
     * This text matches the associated-form config: edit gets sortOrder 1 and delete gets
     * sortOrder 2. The labels are resolved once, when the object initializes.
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
