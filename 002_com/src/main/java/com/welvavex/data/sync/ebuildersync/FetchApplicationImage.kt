/*
 * Wraps the application image download in tryCallApi, so callers get the file name inside an
 * ApiResponse.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.ApiResponse
import com.welvavex.kmp.ebuilder.api.tryCallApi

suspend fun EBuilderProjectRepository.fetchApplicationImage(applicationId: String): ApiResponse<String?> {
    return tryCallApi {
        downloadApplicationImage(applicationId)
    }
}
