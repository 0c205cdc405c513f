package com.welvavex.data.repository

import com.welvavex.data.sync.cityworkssync.ShortCodes
import tables.domain.DomainItemClassification

/**
 * [true] if the classification is either [isPelnetixCaseClassification], [isPelnetixCaseTaskClassification],
 * [isPelnetixCaseViolationClassification], [isPelnetixInspectionClassification], [isPelnetixWorkorderClassification]
 * or [isPelnetixServiceRequestClassification] else [false]
 */
val DomainItemClassification.isPelnetixClassification get() =
    isPelnetixCaseClassification ||
            isPelnetixCaseTaskClassification ||
            isPelnetixCaseViolationClassification ||
            isPelnetixInspectionClassification ||
            isPelnetixWorkorderClassification ||
            isPelnetixServiceRequestClassification

/**
 * [true] if the classification is Asset else [false]
 */
val DomainItemClassification.isPelnetixAssetClassification get() = shortCode == ShortCodes.ASSET.shortCode

/**
 * [true] if the classification is either [ShortCodes.CWC] if true else [false]
 */
val DomainItemClassification.isPelnetixCaseClassification get() = shortCode == ShortCodes.CWC.shortCode
/**
 * [true] if the classification is either [ShortCodes.CWCT] if true else [false]
 */
val DomainItemClassification.isPelnetixCaseTaskClassification get() = shortCode == ShortCodes.CWCT.shortCode
/**
 * [true] if the classification is either [ShortCodes.CWCV] if true else [false]
 */
val DomainItemClassification.isPelnetixCaseViolationClassification get() = shortCode == ShortCodes.CWCV.shortCode
/**
 * [true] if the classification is either [ShortCodes.CWI] if true else [false]
 */
val DomainItemClassification.isPelnetixInspectionClassification get() = shortCode == ShortCodes.CWI.shortCode
/**
 * [true] if the classification is either [ShortCodes.CWW] if true else [false]
 */
val DomainItemClassification.isPelnetixWorkorderClassification get() = shortCode == ShortCodes.CWW.shortCode
/**
 * [true] if the classification is either [ShortCodes.CWSR] if true else [false]
 */
val DomainItemClassification.isPelnetixServiceRequestClassification get() = shortCode == ShortCodes.CWSR.shortCode

/**
 * [true] if the classification is [ShortCodes.WOC] else [false]
 */
val DomainItemClassification.isPelnetixDomainItemChildClassification get() = shortCode == ShortCodes.WOC.shortCode

/**
 * [true] if the classification is either [ShortCodes.LA] if true else [false]
 */
val DomainItemClassification.isLeakAlertClassification get() = shortCode == ShortCodes.LA.shortCode

/**
 * [true] if the classification is either [ShortCodes.WO] if true else [false]
 */
val DomainItemClassification.isWorkOrderClassification get() = shortCode == ShortCodes.WO.shortCode


/**
 * True if the classification is [ShortCodes.FORMS], else false.
 */
val DomainItemClassification.isFormClassification get() = shortCode == ShortCodes.FORMS.shortCode

/**
 * Returns the current classification value based on matching short code from [ShortCodes] enum values. Nullable
 * in case of none of the values match the entered [shortCode].
 */
fun DomainItemClassification.getPelnetixCurrentClassification() : PelnetixClassifications? {
    // The first matching check wins. This function also maps child, asset and form codes, which
    // isPelnetixClassification leaves out. So a non-null result does not mean
    // isPelnetixClassification is true. Leak alert and work order codes return null here.
    return when {
        isPelnetixCaseClassification -> PelnetixClassifications.CASE
        isPelnetixCaseTaskClassification -> PelnetixClassifications.CASE_TASK
        isPelnetixCaseViolationClassification -> PelnetixClassifications.CASE_VIOLATION
        isPelnetixInspectionClassification -> PelnetixClassifications.INSPECTION
        isPelnetixWorkorderClassification -> PelnetixClassifications.WORK_ORDER
        isPelnetixServiceRequestClassification -> PelnetixClassifications.SERVICE_REQUEST
        // Child, asset and form codes come after the six main Pelnetix codes. If a short code
        // ever matched more than one check, the main ones would take precedence.
        isPelnetixDomainItemChildClassification -> PelnetixClassifications.DOMAIN_ITEM_CHILD
        isPelnetixAssetClassification -> PelnetixClassifications.ASSETS
        isFormClassification -> PelnetixClassifications.FORMS
        else -> null
    }
}
