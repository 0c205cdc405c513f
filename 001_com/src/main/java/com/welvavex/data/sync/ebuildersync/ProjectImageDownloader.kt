/*
 * Runs the repository's downloadProjectImage for one application id, returning its result, which
 * is null when no user id is set or the download throws.
 */
package com.welvavex.data.sync.ebuildersync

internal class ProjectImageDownloader(
    private val repository: EBuilderProjectRepository,
    private val applicationId: String,
) {
    suspend operator fun invoke(): String? =
        with(repository) {
            downloadProjectImage(applicationId)
        }
}
