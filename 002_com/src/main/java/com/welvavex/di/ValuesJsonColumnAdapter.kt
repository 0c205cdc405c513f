/*
 * Maps ValuesJson to and from a JSON text column for SQLDelight, using the shared json instance
 * with a map of nullable string keys to nullable JSON elements.
 */
package com.welvavex.di

import app.cash.sqldelight.ColumnAdapter
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.util.json
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement

val valuesJsonColumnAdapter: ColumnAdapter<ValuesJson, String> = object : ColumnAdapter<ValuesJson, String> {
    override fun decode(databaseValue: String) =
        ValuesJson(json.decodeFromString<Map<String?, JsonElement?>>(databaseValue).toMutableMap())

    // A null valuesMap is written as an empty JSON object, so it is read back as an empty map.
    override fun encode(value: ValuesJson) =
        json.encodeToString(
            MapSerializer(String.serializer().nullable, JsonElement.serializer().nullable),
            value.valuesMap?.toMap() ?: emptyMap(),
        )
}
