/*
 * Lists classification categories, each paired with a label string. Every non-child entry has a
 * plural label, while each entry whose name ends in CHILD has a label ending in "Child".
 */
package com.welvavex.data.repository

enum class PelnetixClassifications (val value: String
) {
    CASE("Cases"),
    CASE_CHILD("Case Child"),
    CASE_TASK("Case Tasks"),
    CASE_VIOLATION("Case Violations"),
    INSPECTION("Inspections"),
    INSPECTION_CHILD("Inspection Child"),
    WORK_ORDER("Work Orders"),
    WORK_ORDER_CHILD("Work Order Child"),
    SERVICE_REQUEST("Service Requests"),
    SERVICE_REQUEST_CHILD("Service Request Child"),
    DOMAIN_ITEM_CHILD("Domain Item Child"),
    ASSETS("Assets"),
    FORMS("Forms")
}
