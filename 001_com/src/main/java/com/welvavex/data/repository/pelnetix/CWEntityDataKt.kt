/*
 * Maps a FindEntityByLayerName query row into a CWEntityData value.
 */
@file:JvmName("CWEntityDataKt")

package com.welvavex.data.repository.pelnetix

import tables.pelnetix.FindEntityByLayerName

/**
 * Copies all six fields by name unchanged, so the source's types must match the nullability
 * declared on CWEntityData.
 */
fun FindEntityByLayerName.toCwEntityData(): CWEntityData =
    CWEntityData(
        code = code,
        description = description,
        entityTableType = entityTableType,
        entityUidField = entityUidField,
        mapLayerName = mapLayerName,
        module = module
    )
