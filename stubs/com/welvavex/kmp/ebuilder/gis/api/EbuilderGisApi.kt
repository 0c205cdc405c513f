// Stands in for the maker's ebuilder GIS API client library (com.welvavex.kmp.ebuilder.gis.api): the
// REST client of the GIS (geolocation) server, over Ktor to the base address of its ApiConfiguration.
package com.welvavex.kmp.ebuilder.gis.api

import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.gis.api.models.Location
import com.welvavex.kmp.ebuilder.gis.api.models.MapConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** Where the GIS client sends its calls, e.g. "https://host/api/geolocation/". */
data class ApiConfiguration(val baseUrl: String)

interface GisApi {
    suspend fun getLocation(itemId: String, type: String): List<Location>
    suspend fun createLocation(location: Location): Long
    suspend fun updateLocation(id: Long, location: Location)
    suspend fun getUserMaps(userId: String): List<MapConfig>
}

interface EbuilderGisApiInterface {
    val gis: GisApi
}

class EbuilderGisApi(
    private val apiConfiguration: ApiConfiguration,
    private val credentialsService: CredentialsServiceInterface,
) : EbuilderGisApiInterface {

    private val client = HttpClient(OkHttp) {
        expectSuccess = true
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false })
        }
        defaultRequest { url(apiConfiguration.baseUrl) }
    }

    private fun HttpRequestBuilder.authorised() {
        credentialsService.securityToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    override val gis: GisApi = object : GisApi {
        override suspend fun getLocation(itemId: String, type: String): List<Location> =
            client.get("locations") {
                authorised()
                parameter("entityId", itemId)
                parameter("entityType", type)
            }.body()

        override suspend fun createLocation(location: Location): Long =
            client.post("locations") {
                authorised()
                contentType(ContentType.Application.Json)
                setBody(location)
            }.bodyAsText().trim().trim('"').toLong()

        override suspend fun updateLocation(id: Long, location: Location) {
            client.put("locations/$id") {
                authorised()
                contentType(ContentType.Application.Json)
                setBody(location)
            }
        }

        override suspend fun getUserMaps(userId: String): List<MapConfig> =
            client.get("users/$userId/maps") { authorised() }.body()
    }
}
