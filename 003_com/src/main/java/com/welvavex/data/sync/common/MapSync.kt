/*
 * Downloads ArcGIS feature layer definitions for the map layers a user's applications select, and
 * stores them with their field definitions and coded domain values in the main or temporary config
 * database. fetchTokenForEsriFeatureLayers resolves credentials for WorkOrderForm layers and fills
 * the in-memory authTokenMap with fetched tokens. fetchFeatureLayerDefinitions later reads that
 * map through getAuthTokenForMapLayer, so on one instance the token pass should run first, or
 * credentialed layers get a null token. All network calls finish before a single database
 * transaction writes the results.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.repository.map.MapLayerDomainModel
import com.welvavex.data.repository.map.MapLayerType
import com.welvavex.data.repository.map.authTokenUrl
import com.welvavex.data.repository.map.isUnityService
import com.welvavex.data.repository.map.layerUrl
import com.welvavex.data.repository.map.mapLayerType
import com.welvavex.data.repository.map.toMapLayerDomainModel
import com.welvavex.data.repository.util.toLong
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.presenter.map.AuthCredentials
import com.welvavex.presenter.map.MapCredentials
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.mapApi.MapApiServiceInterface
import com.welvavex.unity.api.mapApi.isUnityService
import com.welvavex.unity.api.model.arcgis.Field
import com.welvavex.unity.api.model.arcgis.FeatureLayerDefinition
import org.koin.core.Koin
import tables.map.CodedDomainValue
import tables.map.FieldDefinition
import unnamed.tokenStoreForMap

internal class MapSync(
    private val mapApiServiceInterface: MapApiServiceInterface,
    private val unityServiceInterface: UnityServiceInterface,
    private val credentialsService: CredentialsServiceInterface
) : MapSyncInterface, DbClient {
    /**
     * The tempDb flag on both public methods chooses between this database and the "temp" one
     * below.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val configTempDatabase: ConfigDatabase by injectDB("temp")
    /**
     * Keyed by credentials object and filled only by fetchTokenForEsriFeatureLayers. It lives as
     * long as this instance and is never cleared. A failed fetch stores null, and a later lookup
     * of that key then logs an error.
     */
    private val authTokenMap = HashMap<AuthCredentials?, String?>()

    override suspend fun fetchFeatureLayerDefinitions(tempDb: Boolean, userId: String) {
        val database = if (tempDb) configTempDatabase else configDatabase
        // The user's application ids act as module ids for the map layer selection query below.
        val userApplicationIds = database.userAccount_ApplicationQueries.findByUserId(userId)
            .executeAsList().map { it.application_id }
        // A set, so a layer selected by several applications is loaded and fetched only once.
        val mapLayerIds = hashSetOf<String>()
        val applicationMapLayers = database.mapLayerSelectionQueries.selectByModuleIds(userApplicationIds).executeAsList()
        for (applicationMapLayer in applicationMapLayers) {
            val mapLayerId = applicationMapLayer.maplayer_id
            mapLayerIds.add(mapLayerId)
        }
        val mapLayers = database.mapLayerQueries.selectByIds(mapLayerIds).executeAsList().map { it.toMapLayerDomainModel() }
        // Called before the loop, which reads each layer's mapService, webMapId and type.
        MapLayerDomainModel.deepLoadMapLayers(database, mapLayers)

        val cachedServices = LinkedHashMap<String?, Boolean>()
        val mapLayerMap = hashMapOf<String, MapLayerDomainModel>()
        val mapLayerWebMapLayerIdMap = mutableMapOf<String?, String?>()
        for (mapLayer in mapLayers) {
            val serviceUrl = mapLayer.mapService?.resturl
            // isCached always returns false, so this is false for every layer. The call only
            // records the service URL, and any exception is treated as not cached.
            val cached = try {
                mapLayer.webMapId == null && isCached(cachedServices, serviceUrl)
            } catch (e: Exception) {
                false
            }
            val mapLayerType = mapLayer.mapLayerType
            // These layer types have no feature layer definition to fetch, so they are skipped.
            if (cached || MapLayerType.Base == mapLayerType || MapLayerType.FeatureCollection == mapLayerType || MapLayerType.GeoprocessingService == mapLayerType) {
                continue
            }
            val layerUrl = mapLayer.layerUrl
            // This runs before the duplicate check, so among layers sharing a URL the last one
            // with a webMapId sets this entry, while mapLayerMap keeps the first layer.
            if (mapLayer.webMapId != null && layerUrl != null) {
                mapLayerWebMapLayerIdMap[layerUrl] = mapLayer.webMapId
            }
            // Layers without a URL are never stored, so a null lookup finds nothing and those
            // layers fall through without being added.
            val tempMapLayer = mapLayerMap[layerUrl]
            if (tempMapLayer != null) {
                errorLog("Duplicate feature layer URL found for map layers $tempMapLayer and $mapLayer")
                continue
            }
            if (layerUrl != null) {
                mapLayerMap[layerUrl] = mapLayer
            }
        }

        for (entry in cachedServices.entries) {
            if (entry.value == true) {
                info("Updating feature definition from offline cache: ${entry.key}")
            }
        }
        // Execute all fetchLayerDefinition API calls without holding a database transaction
        val featureLayerDefinitions = mapLayerMap.mapNotNull { (featureLayerUrl, mapLayer) ->
            val authToken = getAuthTokenForMapLayer(mapLayer)
            if (mapLayer.mapService?.resturl == null) {
                return@mapNotNull null
            }
            // A failed fetch gives null from getOrNull, and mapNotNull drops that layer from the
            // inserts.
            val result = mapApiServiceInterface.fetchLayerDefinition(featureLayerUrl, authToken)
            result.getOrNull()?.apply {
                // The returned definition is stamped with the URL it was fetched from, because
                // every row written below is keyed by it.
                this.featureLayerUrl = featureLayerUrl
            }.also {
                info(result.getOrNull().toString())
            }
        }

        // Once all the data is collected, insert it into the db (within a transaction)
        database.transaction {
            for (featureLayerDefinition in featureLayerDefinitions) {
                database.featureLayerDefinitionQueries.insertInto(
                    tables.map.FeatureLayerDefinition(
                        featureLayerUrl = featureLayerDefinition.featureLayerUrl,
                        name = featureLayerDefinition.name,
                        type = featureLayerDefinition.geometryTypeStr,
                        drawingInfo = featureLayerDefinition.drawingInfo,
                        displayFieldName = featureLayerDefinition.displayFieldName,
                        minScale = featureLayerDefinition.minScale,
                        maxScale = featureLayerDefinition.maxScale,
                        allowAttachments = featureLayerDefinition.allowAttachments.toLong(),
                        defaultSubtypeCode = featureLayerDefinition.defaultSubtypeCode,
                        subtypeField = featureLayerDefinition.subtypeField,
                        subtypes = featureLayerDefinition.subtypes,
                        webMapId = mapLayerWebMapLayerIdMap[featureLayerDefinition.featureLayerUrl] ?: featureLayerDefinition.webMapId
                    )
                )
                insertFieldDefinitions(database, featureLayerDefinition)
            }
        }
    }

    /**
     * Writes one FieldDefinition row per field and, for coded-value domains, one CodedDomainValue
     * row per code, all keyed by the layer URL and field name.
     */
    private fun insertFieldDefinitions(database: ConfigDatabase, featureLayerDefinition: FeatureLayerDefinition) {
        val fields = featureLayerDefinition.fields
        // A definition with no field list writes no field rows.
        fields ?: return
        // The list index becomes fieldSort, keeping the service's field order.
        fields.forEachIndexed { index, field ->
            val fieldTypeStr = field.type
            if (fieldTypeStr == null) {
                errorLog("Feature layer includes invalid field type: ${featureLayerDefinition.featureLayerUrl} layer index:  field $field")
                // A skipped field still uses up its index, so fieldSort values can have gaps.
                return@forEachIndexed
            }
            // A null layer URL or field name throws NullPointerException here, which ends the
            // whole transaction.
            val fieldDefinition = FieldDefinition(
                featureLayerUrl = featureLayerDefinition.featureLayerUrl!!,
                fieldName = field.name!!,
                alias = field.alias,
                fieldType = fieldTypeStr!!,
                length = field.length,
                isNullable = field.nullable.toLong(),
                isEditable = field.editable.toLong(),
                fieldSort = index.toLong()
            )
            database.fieldDefinitionQueries.insertInto(fieldDefinition)
            val domains: MutableList<CodedDomainValue> = mutableListOf()
            val domain = field.domain
            if (domain != null) {
                if (domain.isCodedValue()) {
                    // Codes are normalized by field type so that keys match numeric attribute
                    // values as text. isDouble is 1 for double and integer fields and 0 for all
                    // others.
                    domain.codedValues?.forEach { codedDomainValue ->
                        val key: Any
                        val isDouble: Long
                        val code: String
                        if (field.type == Field.esriFieldTypeDouble) {
                            try {
                                // A null code throws NullPointerException, which this catch does
                                // not handle.
                                val doubleValue = codedDomainValue.code?.toDouble()!!
                                // Whole numbers are stored without a decimal part
                                key = if (doubleValue.toLong().toDouble() == doubleValue) {
                                    doubleValue.toLong()
                                } else {
                                    codedDomainValue.code!!
                                }
                                code = key.toString()
                                isDouble = 1
                            } catch (nfe: NumberFormatException) {
                                // A non-numeric code such as "abc" is stored unchanged but still
                                // flagged as numeric.
                                warn("Failed to parse number from domain key. Field:  ${field.name} domain: ${domain.name} domain key: ${codedDomainValue.code}")
                                code = codedDomainValue.code!!
                                key = code
                                isDouble = 1
                            }
                        } else if (field.type == Field.esriFieldTypeInteger || field.type == Field.esriFieldTypeSmallInteger) {
                            try {
                                // Example: "007" parses to 7 and is stored as "7". "1.5" throws
                                // and is kept as "1.5".
                                key = codedDomainValue.code!!.toLong()
                                code = key.toString()
                                isDouble = 1
                            } catch (nfe: NumberFormatException) {
                                warn("Failed to parse number from domain key. Field:  ${field.name} domain: ${domain.name} domain key: ${codedDomainValue.code}")
                                code = codedDomainValue.code!!
                                key = code
                                isDouble = 1
                            }
                        } else {  // assume db field type uses code as key
                            code = codedDomainValue.code!!
                            key = code
                            isDouble = 0
                        }
                        // This shadows the service's coded value with the database row built from
                        // it.
                        val codedDomainValue = CodedDomainValue(featureLayerDefinition.featureLayerUrl!!, field.name!!, code, codedDomainValue.name, isDouble)
                        domains.add(codedDomainValue)
                    }
                    // Coded values are only written when the field has a coded-value domain.
                    for (codedDomainValue in domains) {
                        database.codedDomainValueQueries.insertInto(codedDomainValue)
                    }
                } else {
                    info("Ignoring domain '${domain.name}' of unexpected type ${domain.type} for field $fieldDefinition")
                }
            }
        }
    }

    /**
     * Picks the token source by layer kind. Web map and secured identity-provider layers use the
     * stored map token. Unity services get none. Other layers use credentials, or ask the Unity
     * service for a token when the layer has none.
     */
    private suspend fun getAuthTokenForMapLayer(mapLayer: MapLayerDomainModel): String? {
        var authToken: String? = null
        if (mapLayer.webMapId != null || (mapLayer.mapService?.is_idp_enabled == 1L && mapLayer.mapService?.is_secured == 1L)) {
            // Web map layers and secured identity provider services use the stored map token
            authToken = tokenStoreForMap(credentialsService)?.accessToken
            // Only an empty token is logged. A null token returns without a message.
            if (authToken?.isEmpty() == true) {
                errorLog("Could not find token for web map layer $mapLayer using auth credentials")
            }
        } else if (mapLayer.mapService?.resturl.isUnityService) {
            // no token is looked up for Unity services
        } else {
            val credentials = getCredentials(mapLayer)
            val id = mapLayer.mapService?._id
            // Without credentials, a token is requested from the Unity service by the service's
            // id.
            if (credentials == null && id != null) {
                val result = unityServiceInterface.getTokenForMapService(id)
                authToken = result.getOrNull()?.token
            } else {
                // This lookup depends on fetchTokenForEsriFeatureLayers having stored a token for
                // the same credentials. With no credentials and no id, the key is null.
                authToken = authTokenMap[credentials]
                if (authToken == null) {
                    errorLog("Could not find token for map layer $mapLayer using auth credentials: ${credentials?.tokenUrl}")
                }
            }
        }
        return authToken
    }

    /**
     * Example: the first call for "u" stores false and returns false, and a later call for "u"
     * also returns false.
     */
    private fun isCached(cachedServices: MutableMap<String?, Boolean>, serviceUrl: String?): Boolean {
        val cached = cachedServices[serviceUrl]
        if (cached == null) {
            // Services are recorded but always treated as not cached
            cachedServices[serviceUrl] = false
        }
        return false
    }

    private suspend fun fetchAuthTokenForService(authCredentials: AuthCredentials): String? {
        val authTokenUrl = authCredentials.tokenUrl
        // username and password are forced non-null. getCredentials builds credentials only from
        // non-empty values.
        val result = mapApiServiceInterface.fetchAuthToken(
            authTokenUrl = authTokenUrl,
            user = authCredentials.mapCredentials.username!!,
            password = authCredentials.mapCredentials.password!!,
        )
        // A failed request returns null, and that null is stored in authTokenMap.
        return result.getOrNull()
    }

    override suspend fun fetchTokenForEsriFeatureLayers(tempDb: Boolean, userId: String) {
        val database = if (tempDb) configTempDatabase else configDatabase

        val mapLayers = database.mapLayerQueries.selectAll().executeAsList().map { it.toMapLayerDomainModel() }
        MapLayerDomainModel.deepLoadMapLayers(database, mapLayers)

        // Only process esri arc gis features
        val assetMapLayers = HashMap<String, MapLayerDomainModel>()
        for (mapLayer in mapLayers) {
            // Keyed by layer URL, so if several WorkOrderForm layers share a URL, only the last
            // one is kept.
            if (MapLayerType.WorkOrderForm == mapLayer.mapLayerType && mapLayer.layerUrl != null) {
                assetMapLayers[mapLayer.layerUrl!!] = mapLayer
            }
        }

        // Create a list of credentials to fetch
        val authCredentialSet = hashSetOf<AuthCredentials>()
        val cachedServices = HashMap<String?, Boolean>()
        for (mapLayer in assetMapLayers.values) {
            val cached = isCached(cachedServices, mapLayer.mapService?.resturl)
            // Unity services are skipped here because getAuthTokenForMapLayer never uses stored
            // tokens for them.
            if (cached || mapLayer.mapService?.isUnityService == true) {
                continue
            }
            // Collected in a set so that equal credentials shared by several layers are fetched
            // only once.
            getCredentials(mapLayer)?.let {
                authCredentialSet.add(it)
            }
        }

        // With nothing to fetch, authTokenMap is left as it was.
        if (authCredentialSet.isEmpty()) {
            return
        }

        // Execute all fetchAuthToken API calls without holding a database transaction
        for (authCredentials in authCredentialSet) {
            val authToken = fetchAuthTokenForService(authCredentials)
            // Any earlier entry for the same credentials is overwritten, including with null on
            // failure.
            authTokenMap[authCredentials] = authToken
        }
    }

    private suspend fun getCredentials(mapLayer: MapLayerDomainModel): AuthCredentials? {
        // Credentials already resolved for this layer object are reused, which skips the info
        // request below.
        mapLayer.authCredentials?.let { return it }

        val mapService = mapLayer.mapService ?: return null
        // Get Credentials for this layer
        val username = mapService.username
        if (username.isNullOrEmpty()) {
            return null
        }

        val password = mapService.password
        if (password.isNullOrEmpty()) {
            return null
        }

        val credentials = MapCredentials(username, password)
        var authTokenUrl: String? = null
        if (mapService.isUnityService) {
            // Authorization token URL is in the service information
            authTokenUrl = mapService.authTokenUrl
        } else {
            val resturl = mapService.resturl
            // ESRI is annoying, though.  The authorization token URL is in a "rest/info" URL.
            // So this process is a 2-step thing.
            if (resturl != null) {
                // 1) Cut off the URL at the index of "/rest/"
                val urlPart = "/rest/"
                // lastIndexOf cuts at the final "/rest/". Example:
                // ".../arcgis/rest/services/Roads/FeatureServer" gives ".../arcgis", and the info
                // URL becomes ".../arcgis/rest/info?f=pjson".
                val splitPoint = resturl.lastIndexOf(urlPart)
                if (splitPoint < 0) {
                    // A REST URL without "/rest/" cannot yield a token URL, so the layer gets no
                    // credentials.
                    return null
                }
                val s = resturl.substring(0, splitPoint)
                // 2 Add "/rest/info?f=pjson" to that part of the URL to get to "rest/info"
                // We use the "rest/info" part of the URL to eventually get to the token URL
                val infoUrl = ("$s/rest/info?f=pjson")

                // 3) Request the service info
                val result = mapApiServiceInterface.fetchAuthTokenUrl(infoUrl)

                // Parse Token URL
                if (result.isSuccess) {
                    // A failed info request leaves the token URL null, which the check below turns
                    // into a null result.
                    authTokenUrl = result.getOrNull()
                }
            }
        }
        if (authTokenUrl.isNullOrEmpty()) {
            info("Cannot get auth server for map layer $mapLayer with credentials '${credentials.username}'")
            return null
        }

        // The result is cached on the layer, so later calls with the same layer object return it
        // at once.
        mapLayer.authCredentials = AuthCredentials(authTokenUrl, credentials)
        return mapLayer.authCredentials
    }

}
