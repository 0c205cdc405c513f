/*
 * Maps each record kind to its short display code; ASSET and ALL both yield "All".
 */
package com.welvavex.data.sync.cityworkssync

enum class DisplayCode(private val displayCode: String) {
    CASE("CASE"),
    CASE_TASK("TASK"),
    CASE_VIOLATION("VIO"),
    WORK_ORDER("WO"),
    INSPECTION("INSP"),
    ASSET("All"),
    ALL("All"),
    SERVICE_REQUEST("SR");

    fun displayCode(): String = displayCode
}
