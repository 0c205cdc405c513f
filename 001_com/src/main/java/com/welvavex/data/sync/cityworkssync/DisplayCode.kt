/*
 * Maps each record kind to a short code, read through displayCode(); for example CASE_TASK returns
 * "TASK", not its enum name.
 */
package com.welvavex.data.sync.cityworkssync

/**
 * DisplayCode enum
 *
 * CASE, CASE_TASK, etc
 *
 * @property displayCode
 */
enum class DisplayCode(private val displayCode: String) {
    CASE("CASE"),
    CASE_TASK("TASK"),
    CASE_VIOLATION("VIO"),
    WORK_ORDER("WO"),
    INSPECTION("INSP"),
    SERVICE_REQUEST("SR");

    fun displayCode(): String {
        return displayCode
    }
}
