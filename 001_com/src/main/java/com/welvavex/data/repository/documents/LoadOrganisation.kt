package com.welvavex.data.repository.documents

import tables.Organisation

class LoadOrganisation(private val repository: DocumentsRepository) {
    /**
     * Reads through globalDataRepository, not workDatabase; null when no organisation is stored.
     */
    suspend operator fun invoke(): Organisation? = repository.globalDataRepository.queryOrganisation()
}
