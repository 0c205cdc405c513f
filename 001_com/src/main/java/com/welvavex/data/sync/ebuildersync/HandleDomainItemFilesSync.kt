/*
 * Uploads a domain item's local files, then downloads the files the server lists, and returns both
 * results in that order.
 */
package com.welvavex.data.sync.ebuildersync

import tables.FindByRelatedInternalIds

/**
 * A null filesToUpload uploads nothing, and every server file gives one id, with a missing
 * serverId sent as an empty string.
 */
internal suspend fun EBuilderFileRepository.handleDomainItemFilesSync(
    internalId: Long,
    filesToUpload: List<FindByRelatedInternalIds>?,
    filesFromEBuilder: List<FindByRelatedInternalIds>,
): List<Any?> =
    listOf(
        uploadDomainItemFiles(internalId, filesToUpload.orEmpty()),
        downloadDomainItemFiles(
            filesFromEBuilder.map { file ->
                file.serverId ?: ""
            },
        ),
    )
