/*
 * Extension predicates that compare a DomainItemClassification's shortCode with a single
 * ShortCodes entry using Kotlin's case-sensitive == check. The aggregate Pelnetix check and the
 * mapper to PelnetixClassifications are built from these same predicates. As long as the
 * ShortCodes values differ, a classification satisfies at most one single-code predicate.
 * DomainItemTypeUtilKt wraps them with a null check for nullable classifications.
 */
@file:JvmName("DomainItemClassificationUtilKt")

package com.welvavex.data.repository

import com.welvavex.data.sync.cityworkssync.ShortCodes
import tables.domain.DomainItemClassification

/**
 * Matches any of the six Pelnetix record codes. The child code WOC is not included, so child
 * classifications return false here.
 */
public fun DomainItemClassification.isPelnetixClassification(): Boolean = isPelnetixCaseClassification() || isPelnetixCaseTaskClassification() || isPelnetixCaseViolationClassification() || isPelnetixInspectionClassification() || isPelnetixWorkorderClassification() || isPelnetixServiceRequestClassification()

public fun DomainItemClassification.isPelnetixCaseClassification(): Boolean {
    // True only when the codes are equal as strings; a code that differs in case or spacing gives
    // false.
    return this.shortCode ==  ShortCodes.CWC.shortCode
}

public fun DomainItemClassification.isPelnetixCaseTaskClassification(): Boolean {
    return this.shortCode ==  ShortCodes.CWCT.shortCode
}

public fun DomainItemClassification.isPelnetixCaseViolationClassification(): Boolean {
    return this.shortCode ==  ShortCodes.CWCV.shortCode
}

public fun DomainItemClassification.isPelnetixInspectionClassification(): Boolean {
    return this.shortCode ==  ShortCodes.CWI.shortCode
}

public fun DomainItemClassification.isPelnetixWorkorderClassification(): Boolean {
    return this.shortCode ==  ShortCodes.CWW.shortCode
}

public fun DomainItemClassification.isPelnetixServiceRequestClassification(): Boolean {
    return this.shortCode ==  ShortCodes.CWSR.shortCode
}

public fun DomainItemClassification.isPelnetixDomainItemChildClassification(): Boolean {
    // WOC is left out of isPelnetixClassification, but getPelnetixCurrentClassification still maps
    // it.
    return this.shortCode ==  ShortCodes.WOC.shortCode
}

/**
 * LA and WO are checked on their own and are not part of any Pelnetix grouping.
 */
public fun DomainItemClassification.isLeakAlertClassification(): Boolean {
    return this.shortCode ==  ShortCodes.LA.shortCode
}

public fun DomainItemClassification.isWorkOrderClassification(): Boolean {
    return this.shortCode ==  ShortCodes.WO.shortCode
}

/**
 * The checks run in order and the first match wins. DOMAIN_ITEM_CHILD is returned here even though
 * isPelnetixClassification excludes it. Leak alert, plain work order and unknown codes give null.
 */
public fun DomainItemClassification.getPelnetixCurrentClassification(): PelnetixClassifications? {
    return when {
        isPelnetixCaseClassification() -> PelnetixClassifications.CASE
        isPelnetixCaseTaskClassification() -> PelnetixClassifications.CASE_TASK
        isPelnetixCaseViolationClassification() -> PelnetixClassifications.CASE_VIOLATION
        isPelnetixInspectionClassification() -> PelnetixClassifications.INSPECTION
        isPelnetixWorkorderClassification() -> PelnetixClassifications.WORK_ORDER
        isPelnetixServiceRequestClassification() -> PelnetixClassifications.SERVICE_REQUEST
        // Example: a WOC code fails the six checks above and yields DOMAIN_ITEM_CHILD.
        isPelnetixDomainItemChildClassification() -> PelnetixClassifications.DOMAIN_ITEM_CHILD
        else -> null
    }
}
