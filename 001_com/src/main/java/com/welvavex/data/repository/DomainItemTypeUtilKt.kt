/*
 * Extension predicates on DomainItemType that decide the kind of record from the classification
 * passed in. The receiver type itself is never read. Each function returns false for a null
 * classification and otherwise delegates to the matching DomainItemClassification predicate.
 */
@file:JvmName("DomainItemTypeUtilKt")

package com.welvavex.data.repository

import tables.domain.DomainItemClassification
import tables.workflow.DomainItemType

/**
 * Example: a null classification gives false; a classification whose shortCode equals the LA code
 * gives true.
 */
public fun DomainItemType.isLeakAlertWorkorderType(domainItemClassification: DomainItemClassification?): Boolean {
    return domainItemClassification != null && domainItemClassification.isLeakAlertClassification()
}

/**
 * Because the receiver is ignored, any DomainItemType paired with a CWC classification returns
 * true.
 */
public fun DomainItemType.isPelnetixCaseDomainItemType(domainItemClassification: DomainItemClassification?): Boolean {
    return domainItemClassification != null && domainItemClassification.isPelnetixCaseClassification()
}

public fun DomainItemType.isPelnetixCaseTaskDomainItemType(domainItemClassification: DomainItemClassification?): Boolean {
    return domainItemClassification != null && domainItemClassification.isPelnetixCaseTaskClassification()
}

public fun DomainItemType.isPelnetixCaseViolationDomainItemType(domainItemClassification: DomainItemClassification?): Boolean {
    return domainItemClassification != null && domainItemClassification.isPelnetixCaseViolationClassification()
}

public fun DomainItemType.isPelnetixInspectionDomainItemType(domainItemClassification: DomainItemClassification?): Boolean {
    return domainItemClassification != null && domainItemClassification.isPelnetixInspectionClassification()
}

public fun DomainItemType.isPelnetixWorkorderDomainItemType(domainItemClassification: DomainItemClassification?): Boolean {
    return domainItemClassification != null && domainItemClassification.isPelnetixWorkorderClassification()
}

public fun DomainItemType.isPelnetixServiceRequestDomainItemType(domainItemClassification: DomainItemClassification?): Boolean {
    return domainItemClassification != null && domainItemClassification.isPelnetixServiceRequestClassification()
}
