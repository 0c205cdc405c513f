/*
 * Pairs a file's objectId with whether downloadFile succeeded for that id.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.models.document.File

internal suspend fun EBuilderFileRepository.downloadFileWithObjectId(file: File) =
    file.objectId to downloadFile(file.objectId)
