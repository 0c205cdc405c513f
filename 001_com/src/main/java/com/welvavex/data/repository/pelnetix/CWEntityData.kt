/*
 * Holds one entity record's fields; only entityUidField and module are non-null.
 */
package com.welvavex.data.repository.pelnetix

data class CWEntityData(
    val code: String?,
    val description: String?,
    val entityTableType: Long?,
    val entityUidField: String,
    val mapLayerName: String?,
    val module: String
)
