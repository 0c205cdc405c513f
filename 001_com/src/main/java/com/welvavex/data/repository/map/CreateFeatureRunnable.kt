/*
 * Finishes a feature add by waiting on its future and then resuming a suspended caller with a
 * DataResult that holds either the new FeatureItem or an error key. Service tables need a network
 * connection: their edits are pushed with the service geodatabase's applyEditsAsync, and the
 * object id comes from the first edit result inside a done listener. Local geodatabase tables skip
 * that step and take the object id from the feature's own attributes. Every branch finishes by
 * resuming the same continuation, and errors thrown by the add future are mapped from runtime
 * error codes to specific keys.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.ArcGISFeatureTable
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureEditResult
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.welvavex.data.FeatureItem
import com.welvavex.kmp.core.DataResult
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * The caller builds this with the add future and the continuation of a suspended function; run()
 * blocks on that future, so it should run where blocking is acceptable.
 */
internal class CreateFeatureRunnable(
    private val listenableFuture: ListenableFuture<Void>,
    private val featureTable: ArcGISFeatureTable,
    private val helper: DesktopMapHelper,
    private val existingFeature: Feature,
    private val newFeature: Feature,
    private val continuation: Continuation<DataResult<out FeatureItem?>>
) : Runnable {

    override fun run() {
        try {
            // get() rethrows a failed add wrapped in another exception, which is why the catch
            // block inspects e.cause rather than e.
            listenableFuture.get()

            when (featureTable) {
                is ServiceFeatureTable -> {
                    // Without a connection, applyEdits is never attempted and the caller gets the
                    // no-network key instead.
                    if (helper.connectivityUtil.isConnected().value) {
                        val serviceGeodatabase = featureTable.serviceGeodatabase
                        // apply returns the future itself, so tableEditResult is null only when
                        // the table has no service geodatabase.
                        val tableEditResult = serviceGeodatabase?.applyEditsAsync()
                            ?.apply {
                                // Runs once applyEdits finishes. Only the first table result and
                                // its first edit result are read; a missing result or a failed
                                // apply is reported as a creation failure.
                                addDoneListener {
                                    val featureEditResult: FeatureEditResult? = try {
                                        get()
                                            .firstOrNull()
                                            ?.editResult
                                            ?.firstOrNull()
                                    } catch (e: Exception) {
                                        errorLog("Error applying edits for feature", e)
                                        null
                                    }
                                    // A null here covers an empty result list, a table result with
                                    // no edits, and an exception thrown by get().
                                    if (featureEditResult == null) {
                                        DataResult<FeatureItem?>().apply {
                                            error(
                                                "GIS_FEATURE_DETAIL_FAILED_TO_CREATE_NEW_FEATURE",
                                                errorMessage
                                            )
                                            continuation.resume(this)
                                        }
                                    } else {
                                        if (featureEditResult.hasCompletedWithErrors()) {
                                            errorLog("error with updating feature ${newFeature}--${featureEditResult.error}")
                                            DataResult<FeatureItem?>().apply {
                                                error("GIS_FEATURE_DETAIL_FAILED_TO_CREATE_NEW_FEATURE")
                                                continuation.resume(this)
                                            }
                                        } else {
                                            // The edit result's object id is numeric, so an id of
                                            // 42 becomes the string "42" passed into the
                                            // conversion.
                                            val objectId = featureEditResult.objectId.toString()
                                            //convert feature to feature item
                                            val newFeatureItem = helper.convertFeatureToFeatureItem(
                                                featureTable,
                                                newFeature,
                                                objectId
                                            )
                                            val result = DataResult(newFeatureItem)
                                            continuation.resume(result)
                                        }
                                    }
                                }
                            }
                        // The done listener handles every outcome once a future exists, so this
                        // branch only reports the missing service geodatabase.
                        if (tableEditResult == null) {
                            DataResult<FeatureItem?>().apply {
                                error("GIS_FEATURE_DETAIL_FAILED_TO_CREATE_NEW_FEATURE", "Service geodatabase unavailable.")
                                continuation.resume(this)
                            }
                        }
                    } else {
                        errorLog("No network connection. ApplyEdits failed for feature")
                        DataResult<FeatureItem?>().apply {
                            error(
                                "GIS_FEATURE_DETAIL_FAILED_NO_NETWORK"
                            )
                            continuation.resume(this)
                        }
                    }
                }
                is GeodatabaseFeatureTable -> {

                    // Geodatabase edits stay local with no apply step, so the object id is read
                    // from the new feature's attributes; it is null when that attribute is
                    // absent.
                    val objectIdFieldName = featureTable.objectIdField
                    val objectId = newFeature.attributes[objectIdFieldName]?.toString()

                    //convert feature to feature item
                    val newFeatureItem =
                        helper.convertFeatureToFeatureItem(featureTable, newFeature, objectId)
                    val tableName = featureTable.tableName

                    info("Feature created successfully in GeodatabaseFeatureTable for layer $tableName  with objectId: $objectId")

                    val result = DataResult(newFeatureItem)
                    continuation.resume(result)
                }

                else -> {
                    DataResult<FeatureItem?>().apply {
                        error(
                            "GIS_FEATURE_DETAIL_FAILED_TO_CREATE_NEW_FEATURE",
                            "Unsupported FeatureTable type."
                        )
                        continuation.resume(this)
                    }
                }
            }
        } catch (e: Exception) {
            errorLog("Error adding feature", e)
            var resultMsg = ""
            // Only a runtime exception cause is checked for codes: 8005 maps to the license key
            // and 3076 to the geometry key, each carrying the additional message or an empty
            // string.
            if (e.cause is ArcGISRuntimeException) {
                val cause = e.cause as ArcGISRuntimeException
                if (cause.errorCode == 8005) {
                    resultMsg = cause.additionalMessage ?: ""
                    DataResult<FeatureItem>().apply {
                        error(
                            "GIS_FEATURE_DETAILFAILED_LICENSE_EXCEPTION",
                            resultMsg
                        )
                        continuation.resume(this)
                    }
                    // Returning here keeps the generic branch below from resuming the continuation
                    // a second time.
                    return
                }
                if (cause.errorCode == 3076) {
                    resultMsg = cause.additionalMessage ?: ""
                    DataResult<FeatureItem>().apply {
                        error(
                            "GIS_FEATURE_DETAIL_FAILED_TO_CREATE_FEATURE_GEOMETRY_EXCEPTION",
                            resultMsg
                        )
                        continuation.resume(this)
                    }
                    return
                }
            }
            // Every other exception, including runtime causes with other codes, ends here with the
            // generic update-failure key.
            DataResult<FeatureItem?>().apply {
                error(
                    "GIS_FEATURE_DETAIL_FAILED_TO_UPDATE_FEATURE"
                )
                continuation.resume(this)
            }

        }
    }
}
