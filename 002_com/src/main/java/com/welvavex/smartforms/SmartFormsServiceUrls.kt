/*
 * Points a SmartFormsService at one of two pairs of base URLs, one for forms and one for
 * attachments, chosen by the directory info's QA flag.
 */
package com.welvavex.smartforms

import com.welvavex.data.repository.GlobalDataRepository
import com.welvavex.kmp.util.info
import tables.Device_Users

internal suspend fun SmartFormsService.applyDirectoryUrls(
    directoryUrlInfo: GlobalDataRepository.DirectoryUrlInfo,
    users: List<Device_Users>,
) {
    // Production is the branch taken when isQA is false. Both URLs are always set together, so
    // they never point at different environments.
    if (!directoryUrlInfo.isQA) {
        info("Setting SmartForms URL to Production")
        smartFormsBaseUrl = "https://forms-prod.example/"
        smartFormsAttachmentBaseUrl = "https://attachments-prod.example/"
    } else {
        info("Setting SmartForms URL to Development")
        smartFormsBaseUrl = "https://forms-dev.example/"
        smartFormsAttachmentBaseUrl = "https://attachments-dev.example/"
    }
}
