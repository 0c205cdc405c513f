/*
 * Delegates an application image download to the project image download, passing the id unchanged.
 */
package com.welvavex.data.sync.ebuildersync

suspend fun EBuilderProjectRepository.downloadApplicationImage(applicationId: String): String? {
    return downloadProjectImage(applicationId)
}
