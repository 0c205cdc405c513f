/*
 * Six constants naming the case, case task, case violation, inspection, workorder and service
 * request sources.
 */
package com.welvavex.data.sync.cityworkssync

enum class PelnetixDomainItemSource {
    PELNETIX_CASE,
    PELNETIX_CASE_TASK,
    PELNETIX_CASE_VIOLATION,
    PELNETIX_INSPECTION,
    PELNETIX_WORKORDER,
    PELNETIX_SERVICEREQUEST
}
