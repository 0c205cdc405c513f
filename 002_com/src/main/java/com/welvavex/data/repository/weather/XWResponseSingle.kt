package com.welvavex.data.repository.weather

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * Here response has no default, so decoding fails when the payload lacks it. The service answers a
 * place it does not know with an empty array in place of the place, read as no place.
 */
@Serializable
data class XWResponseSingle(
    val success: Boolean,
    val error: XWError? = null,
    @Serializable(with = XWPlaceSerializer::class) val response: List<XWResponse>
) {
    fun toLocalWeatherData(): LocalWeatherData {
        return response.firstOrNull()?.toLocalWeatherData() ?: LocalWeatherData()
    }

    fun toLocalWeatherLocations(): List<LocalWeatherLocation> {
        return response.map { it.toLocalWeatherLocation() }
    }
}

/** The one place of an answer as a list of it. */
object XWPlaceSerializer : JsonTransformingSerializer<List<XWResponse>>(ListSerializer(XWResponse.serializer())) {
    override fun transformDeserialize(element: JsonElement) = if (element is JsonObject) JsonArray(listOf(element)) else element
}
