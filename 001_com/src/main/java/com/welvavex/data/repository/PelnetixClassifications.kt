/*
 * Pairs each constant with a fixed text in value; all parent texts are plural, such as Cases,
 * while each CHILD text ends in Child.
 */
package com.welvavex.data.repository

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
    ASSETS("Assets")
}
