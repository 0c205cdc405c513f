package com.welvavex.data.repository

import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

class DirectoryUrlInfoCollector<T>(
    private val downstream: FlowCollector<GlobalDataRepository.DirectoryUrlInfo>,
    private val repository: GlobalDataRepository
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The cast requires upstream to emit String or null. Null or "" falls back to the default
        // directory URL.
        var url = value as String?
        // if the url is null or empty, use the default url
        if (url.isNullOrEmpty())
            url = "https://directory.service.example/v1/"

        val org = repository.queryOrganisation()
        val desc = org?.description?.lowercase(Locale.ROOT) ?: ""

        // if the organisation starts with any of the following prefixes, return 'isQA = true'
        if (desc.startsWith("qa_") || desc.startsWith("dev_") || desc.startsWith("test_") || desc == "eamsalescurrent") {
            downstream.emit(GlobalDataRepository.DirectoryUrlInfo(url, true))
        } else {
            downstream.emit(GlobalDataRepository.DirectoryUrlInfo(url, url.contains(".dev.")))
        }
    }
}
