/*
 * Stand-in for the weather service ("weather"), as the program's XweatherApi calls it:
 * places/search?query=name:X (the places whose name starts with X), places/{postal code, name or
 * "lat,long"}, conditions/{location} (the place's current conditions) and conditions/summary/{location}
 * (its day's summary), in the service's envelope {success, error, response}. A "lat,long" location
 * is the nearest place.
 * Data: <data>/weather/places.json: each place {id, postalCode, loc {lat, long}, place {name, state,
 * country}, periods [the conditions], summary [the summary's periods, {temp {maxC, maxF, minC, minF}}]}.
 */
package standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class WeatherHandler(server: StandInServer) : StandInHandler {
    override val prefix = "weather"
    private val store = server.store("weather")

    override fun handle(call: Call): Reply? {
        if (call.method != "GET") return null
        val path = call.path
        val places = store.list("places")
        return when {
            path == listOf("places", "search") -> {
                val name = call.query["query"].orEmpty().substringAfter("name:").trim()
                val found = places.filter { it.name().startsWith(name, true) }.take(call.query["limit"]?.toIntOrNull() ?: 10)
                answer(JsonArray(found.map(::place)))
            }
            path.size == 2 && path[0] == "places" -> find(places, path[1])?.let { answer(place(it)) } ?: unknown()
            path.size == 2 && path[0] == "conditions" -> find(places, path[1])?.let { answer(JsonArray(listOf(place(it)))) } ?: unknown()
            path.size == 3 && path[0] == "conditions" && path[1] == "summary" -> find(places, path[2])?.let {
                answer(JsonArray(listOf(JsonObject(mapOf("periods" to (it["summary"] ?: JsonArray(emptyList())))))))
            } ?: unknown()
            else -> null
        }
    }

    private fun JsonObject.name() = (this["place"] as? JsonObject)?.text("name").orEmpty()

    /** A place as the service answers it: its location, its place and its conditions. */
    private fun place(record: JsonObject) = JsonObject(record.filterKeys { it in setOf("loc", "place", "periods") })

    /** The place of a postal code, a name, or the nearest one to "lat,long". */
    private fun find(places: List<JsonObject>, location: String): JsonObject? {
        val point = location.split(',').mapNotNull { it.trim().toDoubleOrNull() }
        if (point.size == 2) return places.minByOrNull { record ->
            val loc = record["loc"] as? JsonObject
            val dLat = (loc?.text("lat")?.toDoubleOrNull() ?: 0.0) - point[0]
            val dLong = (loc?.text("long")?.toDoubleOrNull() ?: 0.0) - point[1]
            dLat * dLat + dLong * dLong
        }
        return places.firstOrNull {
            it.text("postalCode").equals(location, true) || it.name().equals(location, true) || it.text("id").equals(location, true)
        }
    }

    private fun answer(response: JsonElement) = ok(buildJsonObject {
        put("success", true)
        put("error", JsonNull)
        put("response", response)
    })

    private fun unknown() = ok(buildJsonObject {
        put("success", false)
        put("error", JsonObject(mapOf("code" to JsonPrimitive("invalid_location"), "description" to JsonPrimitive("The requested location was not found."))))
        put("response", JsonArray(emptyList()))
    })
}
