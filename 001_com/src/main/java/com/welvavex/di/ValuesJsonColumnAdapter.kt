/*
 * A SQLDelight adapter that stores ValuesJson as a JSON text column. It decodes the column into a
 * mutable map with nullable keys and nullable JsonElement values, and encodes back with the
 * matching nullable map serializer.
 */
package com.welvavex.di

import app.cash.sqldelight.ColumnAdapter
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.util.json
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement

class ValuesJsonColumnAdapter : ColumnAdapter<ValuesJson, String> {
    /**
     * The stored text must be a top-level JSON object. Otherwise decoding throws.
     */
    override fun decode(databaseValue: String): ValuesJson =
        ValuesJson(json.decodeFromString<Map<String?, JsonElement?>>(databaseValue).toMutableMap())

    /**
     * An empty map encodes as {}.
     */
    @Suppress("USELESS_ELVIS")
    override fun encode(value: ValuesJson): String = json.encodeToString(
        MapSerializer(String.serializer().nullable, JsonElement.serializer().nullable),
        value.valuesMap?.toMap() ?: mapOf(),
    )
}
