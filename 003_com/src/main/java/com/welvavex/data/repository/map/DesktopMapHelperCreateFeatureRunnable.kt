/*
 * Finishes creating a feature once an add-feature future completes, then resumes a suspended
 * caller with a DataResult. Service tables push their edits to the server through their service
 * geodatabase and pass the outcome to ApplyEditsDoneListener, which resumes the caller from then
 * on. Local geodatabase tables resume right away with the source feature's item. Any failure,
 * including one thrown by the add itself, becomes an error result with a keyed message.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.ArcGISFeatureTable
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.welvavex.data.FeatureItem
import com.welvavex.kmp.core.DataResult
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * newFeature and sourceFeature are both passed on to the listener; this class reads only
 * sourceFeature, to get the local table's object id.
 */
internal class DesktopMapHelperCreateFeatureRunnable(val listenableFuture: ListenableFuture<Void?>,
                                            val featureTable: ArcGISFeatureTable,
                                            val helper: DesktopMapHelper,
                                            val sourceFeature: Feature,
                                            val continuation: Continuation<DataResult<FeatureItem>>,
    val newFeature: Feature,
) : java.lang.Runnable {

    override fun run() {
        try {
            // Rethrows any failure of the add, so the catch below handles it before any edit is
            // sent.
            listenableFuture.get()


            when (featureTable) {
                is ServiceFeatureTable -> {
                    // Edits are applied only when connectivity reports true; a null value is
                    // treated as offline.
                    if (helper.connectivityUtil.isConnected().value == true) {
                        val serviceGeodatabase = featureTable?.getServiceGeodatabase()
                        val tableEditResult = serviceGeodatabase?.applyEditsAsync()
                        // Without a service geodatabase there is no edit to wait for, so the
                        // caller is resumed here with an error.
                        if (tableEditResult == null) {
                            val result: DataResult<FeatureItem> = DataResult()
                            result.error("GIS_FEATURE_DETAIL_FAILED_TO_CREATE_NEW_FEATURE", "Service geodatabase unavailable.")
                            continuation.resume(result)
                        }
                        tableEditResult?.addDoneListener(
                            ApplyEditsDoneListener(
                                tableEditResult,
                                continuation,
                                newFeature,
                                sourceFeature,
                                featureTable

                            )
                        )
                    } else {
                        errorLog("No network connection. ApplyEdits failed for feature")
                        val result: DataResult<FeatureItem> = DataResult()
                        result.error("GIS_FEATURE_DETAIL_FAILED_NO_NETWORK")
                        continuation.resume(result)
                    }
                }
                is GeodatabaseFeatureTable -> {
                    val objectIdFieldName = featureTable.getObjectIdField()

                    // The id is read from the source feature's attributes under the table's
                    // object-id field name; if that attribute is absent, the id stays null.
                    val objectIdValue = sourceFeature.attributes[objectIdFieldName]?.toString()

                    val newFeatureItem = sourceFeature.convertToFeatureItem(
                        featureTable,
                        objectIdValue = objectIdValue,
                    )

                    info("Feature created successfully in GeodatabaseFeatureTable for layer ${featureTable.tableName}  with objectId: $objectIdValue")
                    continuation.resume(DataResult(newFeatureItem))
                }
                else -> {
                        val dataResult= DataResult<FeatureItem>()
                        dataResult.error("GIS_FEATURE_DETAIL_FAILED_TO_CREATE_NEW_FEATURE","Unsupported FeatureTable type.")
                         continuation.resume(dataResult)
                }

            }
        } catch (e: Exception) {
            errorLog("Error adding feature", e)
            // Future.get wraps failures, so the runtime error is looked for in the cause. Codes
            // 8005 and 3076 get their own keys and carry the runtime's additional message.
            when (val exception = e.cause) {
                is ArcGISRuntimeException -> {
                    if (exception.errorCode == 8005) {
                        val failureResult = DataResult<FeatureItem>()
                        failureResult.error(
                            "GIS_FEATURE_DETAILFAILED_LICENSE_EXCEPTION",
                            exception.additionalMessage ?: ""
                        )
                        continuation.resume(failureResult)
                        return
                    }
                    if (exception.errorCode == 3076) {
                        val failureResult = DataResult<FeatureItem>()
                        failureResult.error(
                            "GIS_FEATURE_DETAIL_FAILED_TO_CREATE_FEATURE_GEOMETRY_EXCEPTION",
                            exception.additionalMessage ?: ""
                        )
                            continuation.resume(failureResult)
                        return
                    }
                }
            }
            // Any other exception, or a runtime code not matched above, falls through to a generic
            // update-failure key.
            val failureResult = DataResult<FeatureItem>()
            failureResult.error("GIS_FEATURE_DETAIL_FAILED_TO_UPDATE_FEATURE")
            continuation.resume(failureResult)
        }
    }
}
