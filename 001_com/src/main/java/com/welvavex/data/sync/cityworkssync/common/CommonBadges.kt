/*
 * Holds shared CardBadge definitions as singleton properties. The priority badge pairs its field
 * with per-value foreground and background colour maps. The other badges omit those parameters and
 * rely on CardBadge's defaults.
 */
package com.welvavex.data.sync.cityworkssync.common

object CommonBadges {
    val classificationShortCode = CardBadge(key = "single_field_classification_short_code")
    val classificationLinkType = CardBadge(key = "single_field_classification_link_type")

    // Text colour per priority value
    private val textColorMap = mapOf(
        "1" to "#ffffffff", "2" to "#ffffffff",
        "3" to "#ff252a2e", "4" to "#ff252a2e",
        "5" to "#ffffffff", "6" to "#ffffffff", "7" to "#ffffffff"
    )

    // Background colour per priority value
    private val bgColorMap = mapOf(
        "1" to "#ffda212c", "2" to "#ffda212c",
        "3" to "#fffbad26", "4" to "#fffbad26",
        "5" to "#ff585c65", "6" to "#ff585c65", "7" to "#ff585c65"
    )

    /**
     * Priority strings "1" and "2" share one colour pair, "3" and "4" another, and "5" to "7" a
     * third. Any other value has no entry in either map.
     */
    val priorityBadge = CardBadge(
        key = "single_field",
        values = listOf("priority"),
        foregroundColorMap = textColorMap,
        backgroundColorMap = bgColorMap
    )

    val workOrderStatus = CardBadge(
        key = "single_field",
        values = listOf("work_order_status")
    )

    val submitToEmployeeSid = CardBadge("single_field_submit_to_employee_sid")
}
