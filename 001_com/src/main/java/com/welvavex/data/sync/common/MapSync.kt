/*
 * Copies map-layer metadata for a user's applications from remote map services into a config
 * database, which is either the session's main database or its "temp" one, chosen by tempDb.
 * fetchFeatureLayerDefinitions gathers the user's layers, keeps one layer per feature layer URL,
 * gets a token for each and fetches its definition. It then writes each definition, its fields and
 * its coded domain values in one transaction. fetchTokenForEsriFeatureLayers fills authTokenMap
 * with tokens for credentialed non-Unity services. getAuthTokenForMapLayer reads that map later,
 * so it must run first for those lookups to find a token. Credentials worked out for a layer are
 * kept on the layer itself.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.repository.map.MapLayerDomainModel
import com.welvavex.data.repository.map.MapLayerType
import com.welvavex.data.repository.map.getAuthTokenUrl
import com.welvavex.data.repository.map.getLayerUrl
import com.welvavex.data.repository.map.getMapLayerType
import com.welvavex.data.repository.map.toMapLayerDomainModel
import com.welvavex.data.repository.util.toLong
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.presenter.map.AuthCredentials
import com.welvavex.presenter.map.MapCredentials
import com.welvavex.data.repository.map.isUnityService
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.mapApi.MapApiServiceInterface
import com.welvavex.unity.api.mapApi.isUnityService
import com.welvavex.unity.api.model.arcgis.Field
import com.welvavex.unity.api.model.arcgis.FeatureLayerDefinition

import org.koin.core.qualifier.named

import tables.map.CodedDomainValue
import tables.map.FieldDefinition

import unnamed.TokenStore
import unnamed.tokenStoreForMap

/**
 * One instance keeps authTokenMap across calls, and both databases are looked up in the Koin
 * "SESSION_SCOPE" scope, so that scope must exist when either database is first used.
 */
class MapSync(
    private val mapApiServiceInterface: MapApiServiceInterface,
    private val unityServiceInterface: UnityServiceInterface,
    private val credentialsService: CredentialsServiceInterface
) : MapSyncInterface, DbClient {

    // Databases are resolved lazily from the session scope
    private val configDatabase: ConfigDatabase by Computed {
        // The unqualified lookup gives the main database; configTempDatabase below differs only by
        // the "temp" qualifier.
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>(null)
    }
    private val configTempDatabase: ConfigDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>(named("temp"))
    }

    /**
     * Maps credentials to tokens: fetchTokenForEsriFeatureLayers writes it and
     * getAuthTokenForMapLayer reads it; a null value records a failed token fetch, and entries
     * persist across calls on this instance.
     */
    private val authTokenMap: MutableMap<AuthCredentials, String?> = HashMap()


    /**
     * Network fetches all finish before the transaction opens, so a layer whose fetch fails is
     * left out and not written.
     */
    override suspend fun fetchFeatureLayerDefinitions(tempDb: Boolean, userId: String) {
        val database =
            if (tempDb) configTempDatabase else configDatabase
        val userAccountApplications = database.userAccount_ApplicationQueries.findByUserId(userId).executeAsList()
        val userApplicationIds = userAccountApplications.map {it.application_id}

        // A set, so a layer selected by several of the user's applications is loaded and fetched
        // once.
        val mapLayerIds = HashSet<String>()
        val applicationMapLayers = database.mapLayerSelectionQueries.selectByModuleIds(userApplicationIds).executeAsList()
        for (applicationMapLayer in applicationMapLayers) {
            mapLayerIds.add(applicationMapLayer.maplayer_id)
        }

        // deepLoadMapLayers is given the whole list before any mapService, webMapId or layer URL
        // is read below.
        val mapLayers = database.mapLayerQueries.selectByIds(mapLayerIds).executeAsList()
            .map { it.toMapLayerDomainModel() }.also { mapLayers ->
            MapLayerDomainModel.deepLoadMapLayers(database, mapLayers)
        }

        // Keyed by layer URL so each feature layer is fetched once; layers with a null URL never
        // get an entry.
        val mapLayerMap = HashMap<String?, MapLayerDomainModel>()
        // A LinkedHashMap keeps first-seen order for the log loop below.
        val cachedServices = LinkedHashMap<String?, Boolean>()
        val mapLayerWebMapLayerIdMap = LinkedHashMap<String?, String?>()

        for (mapLayer in mapLayers) {
            val mapService = mapLayer.mapService
            val serviceUrl = mapService?.resturl
            var cached = false
            try {
                // A non-null webMapId short-circuits the check, so a web map layer's service URL
                // is never recorded in cachedServices.
                cached = (mapLayer.webMapId == null && isCached(cachedServices, serviceUrl))
            } catch (e: Exception) {
                // Ignore
            }
            val mapLayerType = mapLayer.getMapLayerType()
            // Base, FeatureCollection and GeoprocessingService layers have no feature layer
            // definition to fetch; all other types go on.
            if (!cached && MapLayerType.Base != mapLayerType
                && MapLayerType.FeatureCollection != mapLayerType
                && MapLayerType.GeoprocessingService != mapLayerType) {
                val layerUrl = mapLayer.getLayerUrl()
                if (mapLayer.webMapId != null && layerUrl != null) {
                    // Kept so the definition row for this URL gets the web map id as its last
                    // column when inserted.
                    mapLayerWebMapLayerIdMap[layerUrl] = mapLayer.webMapId
                }
                val tempMapLayer = mapLayerMap[layerUrl]
                // On a duplicate URL the first layer stays in the map and the later one is only
                // logged.
                if (tempMapLayer != null) {
                    errorLog("Duplicate feature layer URL found for map layers $tempMapLayer and $mapLayer")
                } else if (layerUrl != null) {
                    mapLayerMap[layerUrl] = mapLayer
                }
            }
        }

        for ((key, value) in cachedServices) {
            // Only entries set to true are logged; isCached records only false.
            if (value == true) {
                info("Updating feature definition from offline cache: $key")
            }
        }

        val featureLayerDefinitions = mutableListOf<FeatureLayerDefinition>()
        for ((featureLayerUrl, mapLayer) in mapLayerMap) {
            // The token is fetched even when the service check below then skips this layer.
            val authToken = getAuthTokenForMapLayer(mapLayer)
            val mapService = mapLayer.mapService
            if (mapService != null && mapService.resturl != null) {
                // The !! holds because only non-null URLs are put into mapLayerMap.
                val result = mapApiServiceInterface.fetchLayerDefinition(featureLayerUrl!!, authToken)
                val featureLayerDefinition = result.getOrNull()
                if (result.isSuccess && featureLayerDefinition != null) {
                    // The URL is set on the definition because the inserts below use it as the key
                    // for the layer, field and domain rows.
                    featureLayerDefinition.featureLayerUrl = featureLayerUrl
                    featureLayerDefinitions.add(featureLayerDefinition)
                }
                info(result.getOrNull().toString())
            }
        }

        // SQLDelight rolls a transaction back if its body throws, so one failing insert discards
        // the whole batch.
        database.transaction {
            for (featureLayerDefinition in featureLayerDefinitions) {
                database.featureLayerDefinitionQueries.insertInto(
                    tables.map.FeatureLayerDefinition(
                        featureLayerDefinition.featureLayerUrl,
                        featureLayerDefinition.name,
                        featureLayerDefinition.geometryTypeStr,
                        featureLayerDefinition.drawingInfo,
                        featureLayerDefinition.displayFieldName,
                        featureLayerDefinition.minScale,
                        featureLayerDefinition.maxScale,
                        featureLayerDefinition.allowAttachments.toLong(),
                        featureLayerDefinition.defaultSubtypeCode,
                        featureLayerDefinition.subtypeField,
                        featureLayerDefinition.subtypes,
                        mapLayerWebMapLayerIdMap[featureLayerDefinition.featureLayerUrl]
                    )
                )
                // Field rows go in right after their layer row, inside the same transaction.
                insertFieldDefinitions(database, featureLayerDefinition)
            }
        }
    }

    /**
     * Writes one row per typed field and, for coded-value domains, one row per code; a null fields
     * list writes nothing.
     */
    private fun insertFieldDefinitions(
        configDatabase: ConfigDatabase,
        featureLayerDefinition: FeatureLayerDefinition
    ) {
        val fields = featureLayerDefinition.fields
        if (fields != null) {
            // index is the field's position in the service's list and is stored as the field's
            // order.
            for ((index, field) in fields.withIndex()) {
                val fieldTypeStr = field.type
                // A field with no type gets no row and no domain values, but index still advances,
                // so the stored order can skip a number (fields 0, 2 when field 1 lacks a type).
                if (fieldTypeStr == null) {
                    errorLog("Feature layer includes invalid field type: ${featureLayerDefinition.featureLayerUrl} layer index:  field $field")
                    continue
                }
                val fieldName = field.name!!
                val fieldDefinition =
                    FieldDefinition(
                        featureLayerDefinition.featureLayerUrl!!,
                        fieldName,
                        field.alias,
                        fieldTypeStr!!,
                        field.length,
                        field.nullable.toLong(),
                        field.editable.toLong(),
                        index.toLong(),
                    )
                configDatabase.fieldDefinitionQueries.insertInto(fieldDefinition)
                // Codes are collected first and inserted after the loop, only for a coded-value
                // domain.
                val domains = mutableListOf<CodedDomainValue>()
                field.domain?.also { domain ->
                    if (domain.isCodedValue()) {
                        domain.codedValues?.also { codedDomainValues ->
                            for (codedDomainValue in codedDomainValues) {
                                // Domain codes are stored as strings
                                var isCodeNumeric = true
                                // Numeric field types turn the code into a normal number string;
                                // any other type keeps it as given and marks it non-numeric.
                                val codeStr =
                                    when (field.type) {
                                        // "3.0" parses to 3.0, equals 3 as a long and is stored as
                                        // "3"; "2.5" keeps its text "2.5".
                                        Field.esriFieldTypeDouble -> {
                                            try {
                                                val codeDouble = codedDomainValue.code!!.toDouble()
                                                // If the double is actually an integer remove
                                                // trailing zeros
                                                if (codeDouble.toLong().toDouble() == codeDouble)
                                                    codeDouble.toLong().toString() else
                                                        codedDomainValue.code.toString()
                                            } catch (nfe: NumberFormatException) {
                                                // The code stays as given and still counts as
                                                // numeric, because isCodeNumeric is cleared only in
                                                // the else branch.
                                                warn("Failed to parse number from domain key. Field:  ${field.name} domain: ${domain.name} domain key: ${codedDomainValue.code}")
                                                codedDomainValue.code!!
                                            }
                                        }
                                        // "007" becomes "7"; "1.0" fails toLong and falls to the
                                        // catch, keeping "1.0".
                                        Field.esriFieldTypeInteger, Field.esriFieldTypeSmallInteger -> {
                                            try {
                                                codedDomainValue.code!!.toLong().toString()
                                            } catch (nfe: NumberFormatException) {
                                                warn("Failed to parse number from domain key. Field:  ${field.name} domain: ${domain.name} domain key: ${codedDomainValue.code}")
                                                codedDomainValue.code!!
                                            }
                                        }
                                        else -> codedDomainValue.code!!.also { isCodeNumeric = false }
                                    }
                                domains.add(
                                    CodedDomainValue(
                                        featureLayerDefinition.featureLayerUrl!!,  // feature_layer_url
                                        fieldName, // fieldname
                                        codeStr, // code
                                        codedDomainValue.name, // value
                                        if (isCodeNumeric) 1L else 0L // code_is_numeric
                                    )
                                )
                            }
                        }
                        // Coded values are only written when the field has a coded-value domain.
                        for (domainValue in domains) {
                            configDatabase.codedDomainValueQueries.insertInto(domainValue)
                        }
                    } else {
                        // Any domain that fails isCodedValue is only logged, and no rows are
                        // written for it.
                        info("Ignoring domain '${domain.name}' of unexpected type ${domain.type} for field $fieldDefinition")
                    }

                }
            }
        }
    }

    /**
     * && binds tighter than ||, so the token store is used for any web map layer, or for a service
     * with both is_idp_enabled and is_secured set to 1; Unity services outside that case get null.
     */
    private suspend fun getAuthTokenForMapLayer(mapLayer: MapLayerDomainModel): String? {
        var authToken: String?
        if (!mapLayer.webMapId.isNullOrEmpty()
            || mapLayer.mapService?.is_idp_enabled == 1L && mapLayer.mapService?.is_secured == 1L) {
            val tokenStore: TokenStore? = tokenStoreForMap(credentialsService)
            authToken = tokenStore?.getAccessToken()
            // Only an empty token is logged; a null token from a missing store passes without a
            // log.
            if (authToken?.isEmpty() == true) {
                errorLog("Could not find token for web map layer $mapLayer using auth credentials")
            }
        } else if (!isUnityService(mapLayer.mapService?.resturl)) {
            val credentials = getCredentials(mapLayer)
            // A service with no credentials but with an _id asks unityServiceInterface for a
            // token; a failed call gives null.
            if (credentials == null && mapLayer.mapService?._id != null) {
                val id = mapLayer.mapService?._id
                authToken = unityServiceInterface.getTokenForMapService(id!!).getOrNull()?.token
            } else {
                // This finds a token only if fetchTokenForEsriFeatureLayers stored one under equal
                // credentials; null credentials with a null _id also land here and are logged.
                authToken = authTokenMap[credentials]
                if (authToken == null) {
                    errorLog("Could not find token for map layer $mapLayer using auth credentials: $credentials")
                }
            }
        } else {
            authToken = null
        }
        return authToken
    }

    // Records unseen services as not cached; no service is ever reported as cached
    private fun isCached(cachedServices: MutableMap<String?, Boolean>, serviceUrl: String?): Boolean {
        val cached = cachedServices[serviceUrl]
        // Unseen URLs, null included, are stored as false, so the map ends up holding every
        // service URL checked.
        if (cached == null) {
            cachedServices[serviceUrl] = false
        }
        return false
    }

    private suspend fun fetchAuthTokenForService(authCredentials: AuthCredentials): String? {
        val tokenUrl = authCredentials.tokenUrl
        // getCredentials builds MapCredentials only when username and password are both non-empty.
        val username = authCredentials.mapCredentials.username!!
        val password = authCredentials.mapCredentials.password!!
        // A failed fetch gives null, and the caller stores that null in authTokenMap.
        return mapApiServiceInterface.fetchAuthToken(tokenUrl, username, password).getOrNull()
    }

    /**
     * Reads every map layer in the database rather than only the user's, and keeps only
     * WorkOrderForm layers that have a URL, one layer per URL.
     */
    override suspend fun fetchTokenForEsriFeatureLayers(tempDb: Boolean, userId: String) {
        val database =
            if (tempDb) configTempDatabase else configDatabase
        val assetMapLayers = HashMap<String, MapLayerDomainModel>()
        val mapLayers = database.mapLayerQueries.selectAll().executeAsList()
            .map { it.toMapLayerDomainModel() }.also { mapLayers ->
            MapLayerDomainModel.deepLoadMapLayers(database, mapLayers)
        }

        for (mapLayer in mapLayers) {
            if (MapLayerType.WorkOrderForm == mapLayer.getMapLayerType() && mapLayer.getLayerUrl() != null) {
                assetMapLayers[mapLayer.getLayerUrl()!!] = mapLayer
            }
        }

        // A set, so services that share equal credentials trigger one token request.
        val authCredentialSet = HashSet<AuthCredentials>()
        val cachedServices = HashMap<String?, Boolean>()
        for (mapLayer in assetMapLayers.values) {
            val cached = isCached(cachedServices, mapLayer.mapService?.resturl)
            // Unity services are skipped here; getAuthTokenForMapLayer gets their tokens in other
            // ways.
            val isUnity = mapLayer.mapService?.isUnityService() ?: false
            if (!cached && !isUnity) {
                val authCredentials = getCredentials(mapLayer)
                if (authCredentials != null) {
                    authCredentialSet.add(authCredentials)
                }
            }
        }

        if (authCredentialSet.isEmpty()) {
            return
        }
        for (credentials in authCredentialSet) {
            val token = fetchAuthTokenForService(credentials)
            // An existing entry for the same credentials is replaced, even by a null token.
            authTokenMap[credentials] = token
        }
    }

    /**
     * Works out token-server credentials from the service's username and password, and may make a
     * network call to find the token URL.
     */
    private suspend fun getCredentials(mapLayer: MapLayerDomainModel): AuthCredentials? {
        if (mapLayer.authCredentials != null) {
            // A result already stored on the layer is returned without any lookup.
            return mapLayer.authCredentials
        }
        if (mapLayer.mapService?.username.isNullOrEmpty()
            || mapLayer.mapService?.password.isNullOrEmpty()
        ) {
            // If a map service does not have a username or password it must not have
            // authentication credentials. Return null for credentials.
            return null
        }
        val credentials = MapCredentials(
            mapLayer.mapService?.username,
            mapLayer.mapService?.password,
        )
        var authTokenUrl: String? = null
        // Unity services supply their own token URL; other services ask their "/rest/info"
        // endpoint for it.
        if (mapLayer.mapService?.isUnityService() == true) {
            authTokenUrl = mapLayer.mapService?.getAuthTokenUrl()
        } else {
            val resturl = mapLayer.mapService?.resturl
            if (resturl  != null) {
                // This uses the last "/rest/", so ".../arcgis/rest/services/Roads/FeatureServer"
                // gives ".../arcgis/rest/info" (the call adds f=json).
                val splitPoint = resturl.lastIndexOf("/rest/")
                if (splitPoint < 0) {
                    // A rest URL with no "/rest/" segment gives no credentials.
                    return null
                }
                val infoUrl = resturl.substring(0, splitPoint) +
                        "/rest/info"
                authTokenUrl = mapApiServiceInterface.fetchAuthTokenUrl(infoUrl).getOrNull()
            }
        }
        // Nothing is stored on the layer when no token URL is found, so a later call tries again.
        if (authTokenUrl.isNullOrEmpty()) {
            info("Cannot get auth server for map layer $mapLayer with credentials '$credentials'")
            return null
        }
        // Stored on the layer, so later calls for this layer skip the token-URL request.
        mapLayer.authCredentials = AuthCredentials(authTokenUrl, credentials)
        return mapLayer.authCredentials
    }

}
