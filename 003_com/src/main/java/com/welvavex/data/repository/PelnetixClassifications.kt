package com.welvavex.data.repository

/**
 * value is a display label only; getPelnetixCurrentClassification never returns the CHILD entries
 * except DOMAIN_ITEM_CHILD.
 */
enum class PelnetixClassifications(val value: String) {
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
    ASSETS("All Assets"),
    FORMS("Forms")
}
