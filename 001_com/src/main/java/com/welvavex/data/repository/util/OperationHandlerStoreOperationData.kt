/*
 * Adds an operation to the work database's operation queue once for each distinct params JSON.
 * invoke takes the operation id, encodes the params with the default Json, and counts the queued
 * rows that hold the same JSON. Only when that count is zero does it insert the id, the JSON and
 * the current epoch seconds.
 */
package com.welvavex.data.repository.util

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * Queues the operation's params unless an entry with the same params is already queued.
 * Returns null when the operation has no id.
 */
internal class OperationHandlerStoreOperationData(
    private val operation: OperationType,
    private val handler: OperationHandler
) {
    @OptIn(ExperimentalTime::class, ExperimentalSerializationApi::class)
    suspend operator fun invoke(): Unit? {
        // No id means nothing is queued and the caller gets null.
        val operationId = operation.operationId ?: return null
        // Duplicates are found by the params' JSON alone, so identical params under another id are
        // skipped.
        if (handler.workDatabase.operationQueueItemQueries
                .containsOperationWithParams(Json.encodeToString(operation.operationParams))
                .executeAsOne() == 0L
        ) {
            // The row gets the params encoded a second time, which gives the same JSON the
            // duplicate check looked for.
            handler.workDatabase.operationQueueItemQueries.insertInto(
                operationId,
                Json.encodeToString(operation.operationParams),
                Clock.System.now().epochSeconds
            )
        }
        // Unit whether or not a row was inserted.
        return Unit
    }
}
