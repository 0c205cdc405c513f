/*
 * Wraps one file row, so that invoking it hands that row to repository.deletePhysicalFile.
 */
package com.welvavex.data.repository.documents

import tables.File

class DeletePhysicalFileAction(private val repository: DocumentsRepository, val file: File) {
    suspend operator fun invoke() = repository.deletePhysicalFile(file)
}
