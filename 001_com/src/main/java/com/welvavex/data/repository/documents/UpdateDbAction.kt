/*
 * Invoking it passes the stored id to repository.updateDb and returns whatever that call returns.
 */
package com.welvavex.data.repository.documents

class UpdateDbAction(private val repository: DocumentsRepository, private val id: String) {
    suspend operator fun invoke() = repository.updateDb(id)
}
