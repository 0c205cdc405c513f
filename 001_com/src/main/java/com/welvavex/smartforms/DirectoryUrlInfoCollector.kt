package com.welvavex.smartforms

import com.welvavex.data.repository.GlobalDataRepository
import com.welvavex.kmp.util.info
import kotlinx.coroutines.flow.FlowCollector

class DirectoryUrlInfoCollector(private val service: SmartFormsService) :
    FlowCollector<GlobalDataRepository.DirectoryUrlInfo> {
    override suspend fun emit(value: GlobalDataRepository.DirectoryUrlInfo) {
        // Every emission overwrites the attachment base URL: the setting welvavex.forms.attachments.url,
        // or one of the hosts. Both hosts end with "/" so relative paths append cleanly.
        service.smartFormsAttachmentBaseUrl = System.getProperty("welvavex.forms.attachments.url") ?: if (value.isQA) {
            "https://attachments.dev.forms.example/"
        } else {
            "https://attachments-us1.forms.example/"
        }
        info("SmartForms attachment URL set to: ${service.smartFormsAttachmentBaseUrl}")
    }
}
