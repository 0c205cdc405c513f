/*
 * Extension predicates on DomainItemClassification that each compare shortCode with one ShortCodes
 * entry. getPelnetixCurrentClassification runs these checks in a fixed order and maps the first
 * hit to a PelnetixClassifications value.
 */
package com.welvavex.data.repository

import com.welvavex.data.sync.cityworkssync.ShortCodes
import tables.domain.DomainItemClassification

/**
 * True only for the seven short codes checked here. Asset, domain item child and form codes are
 * left out, though getPelnetixCurrentClassification maps them.
 */
fun DomainItemClassification.isPelnetixClassification() =
    this.isPelnetixCaseClassification()
            || this.isPelnetixCaseTaskClassification()
            || this.isPelnetixCaseViolationClassification()
            || this.isPelnetixInspectionClassification()
            || this.isPelnetixWorkorderClassification()
            || this.isPelnetixServiceRequestClassification()
            || this.isPelnetixALLClassification()

fun DomainItemClassification.isPelnetixAssetClassification() = (this.shortCode == ShortCodes.ASSET.shortCode)

fun DomainItemClassification.isPelnetixCaseClassification() = (this.shortCode == ShortCodes.CWC.shortCode)

fun DomainItemClassification.isPelnetixALLClassification() = (this.shortCode == ShortCodes.ALL.shortCode)

fun DomainItemClassification.isPelnetixCaseTaskClassification() = (this.shortCode == ShortCodes.CWCT.shortCode)

fun DomainItemClassification.isPelnetixCaseViolationClassification() = (this.shortCode == ShortCodes.CWCV.shortCode)

fun DomainItemClassification.isPelnetixInspectionClassification() = (this.shortCode == ShortCodes.CWI.shortCode)

fun DomainItemClassification.isPelnetixWorkorderClassification() = (this.shortCode == ShortCodes.CWW.shortCode)

fun DomainItemClassification.isPelnetixServiceRequestClassification() = (this.shortCode == ShortCodes.CWSR.shortCode)

/**
 * Matches ShortCodes.WOC, which getPelnetixCurrentClassification maps to DOMAIN_ITEM_CHILD.
 */
fun DomainItemClassification.isPelnetixDomainItemChildClassification() = (this.shortCode == ShortCodes.WOC.shortCode)

/**
 * Neither this check nor isWorkOrderClassification feeds isPelnetixClassification or
 * getPelnetixCurrentClassification.
 */
fun DomainItemClassification.isLeakAlertClassification() = (this.shortCode == ShortCodes.LA.shortCode)

fun DomainItemClassification.isWorkOrderClassification() = (this.shortCode == ShortCodes.WO.shortCode)

fun DomainItemClassification.isFormClassification() = (this.shortCode == ShortCodes.FORMS.shortCode)

/**
 * Returns null for any shortCode outside the nine codes tested here, including ALL, LA and WO. For
 * example, a CWW code yields WORK_ORDER, while an ALL code yields null even though
 * isPelnetixClassification is true for it. If two ShortCodes entries shared a shortCode, the
 * earlier branch would win.
 */
fun DomainItemClassification.getPelnetixCurrentClassification(): PelnetixClassifications? =
    if (this.isPelnetixCaseClassification()) {
        PelnetixClassifications.CASE
    } else if (this.isPelnetixCaseTaskClassification()) {
        PelnetixClassifications.CASE_TASK
    } else if (this.isPelnetixCaseViolationClassification()) {
        PelnetixClassifications.CASE_VIOLATION
    } else if (this.isPelnetixInspectionClassification()) {
        PelnetixClassifications.INSPECTION
    } else if (this.isPelnetixWorkorderClassification()) {
        PelnetixClassifications.WORK_ORDER
    } else if (this.isPelnetixServiceRequestClassification()) {
        PelnetixClassifications.SERVICE_REQUEST
    } else if (this.isPelnetixDomainItemChildClassification()) {
        PelnetixClassifications.DOMAIN_ITEM_CHILD
    } else if (this.isPelnetixAssetClassification()) {
        PelnetixClassifications.ASSETS
    } else if (this.isFormClassification()) {
        PelnetixClassifications.FORMS
    } else {
        null
    }
