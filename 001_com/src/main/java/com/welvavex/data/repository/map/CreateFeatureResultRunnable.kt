/*
 * Finishes creating a feature after its add future is handed in. run blocks on that future, turns
 * the outcome into a FeatureItem wrapped in DataResult, and resumes the waiting coroutine through
 * the stored continuation. For service tables, edits are pushed with applyEditsAsync and the
 * coroutine is resumed from that call's done listener. Geodatabase tables resume at once, using
 * the object id already on the feature. Every resume here uses Result.success, so failures reach
 * the caller as a DataResult error key and not as an exception.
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

/**
 * feature is the object turned into the returned FeatureItem, while newFeature appears only in an
 * error log. A continuation may be resumed only once, so each path below resumes it a single time.
 */
internal class CreateFeatureResultRunnable (
    private val listenableFuture: ListenableFuture<Void>,
    private val featureTable: ArcGISFeatureTable,
    private val desktopMapHelper: DesktopMapHelper,
    private val feature: Feature,
    private val continuation: Continuation<DataResult<out FeatureItem>>,
    private val newFeature: Feature
) : Runnable
{
    override fun run()
    {
        try {
            // Blocks until the add finishes and rethrows its failure, so a rejected add goes
            // straight to the catch below, where the exception's cause is inspected.
            listenableFuture.get()
            when (featureTable) {
                is ServiceFeatureTable -> {
                    // Edits reach the server only while connectivity reports connected; otherwise
                    // nothing is applied and the no-network key is returned.
                    if (desktopMapHelper.connectivityUtil.isConnected.value as Boolean) {
                        // serviceGeodatabase may be null, which leaves tableEditResult null; that
                        // case is resumed by the check that follows the listener registration.
                        val tableEditResult = (featureTable as ServiceFeatureTable).serviceGeodatabase?.applyEditsAsync()
                        // The listener runs when applyEdits finishes, possibly after run has
                        // returned, so the coroutine stays suspended until then.
                        tableEditResult?.addDoneListener {
                            val resultList = try {
                                tableEditResult.get()
                            } catch (e: Exception) {
                                errorLog("Error applying edits for feature", e)
                                DataResult<FeatureItem>().apply {
                                    error("GIS_FEATURE_DETAIL_FAILED_TO_UPDATE_FEATURE")
                                }.also { continuation.resumeWith(Result.success(it)) }
                                // Leaves the listener so that resultList is never read after a
                                // failed apply.
                                return@addDoneListener
                            }
                            // Only the first edit of the first table result is checked; an empty
                            // list at either level gives null and the create-failure key.
                            val featureEditResult = resultList
                                .firstOrNull()?.editResult
                                ?.firstOrNull()

                            if (featureEditResult == null) {
                                DataResult<FeatureItem>().apply {
                                    error(
                                        "GIS_FEATURE_DETAIL_FAILED_TO_CREATE_NEW_FEATURE",
                                        errorMessage
                                    )
                                }.also { continuation.resumeWith(Result.success(it)) }

                            } else if (featureEditResult.hasCompletedWithErrors()) {
                                errorLog("error with updating feature $newFeature--${featureEditResult.error}")
                                DataResult<FeatureItem>().apply {
                                    error("GIS_FEATURE_DETAIL_FAILED_TO_CREATE_NEW_FEATURE")
                                }.also { continuation.resumeWith(Result.success(it)) }
                            } else {
                                // For example, an edit result with objectId 42 becomes the string
                                // "42" on the returned item.
                                val objectIdValue = featureEditResult.objectId.toString()
                                val newFeatureItem = feature.convertToFeatureItem(featureTable, objectIdValue)
                                continuation.resumeWith(Result.success(DataResult(newFeatureItem)))
                            }

                        }
                        if (tableEditResult == null) {
                            DataResult<FeatureItem>().apply {
                                error("GIS_FEATURE_DETAIL_FAILED_TO_CREATE_NEW_FEATURE", "Service geodatabase unavailable.")
                            }.also { continuation.resumeWith(Result.success(it)) }
                        }
                    } else {
                        errorLog("No network connection. ApplyEdits failed for feature")
                        DataResult<FeatureItem>().apply {
                            error(
                                "GIS_FEATURE_DETAIL_FAILED_NO_NETWORK",
                            )
                        }.also { continuation.resumeWith(Result.success(it)) }

                    }
                }

                // Handle GeodatabaseFeatureTable
                is GeodatabaseFeatureTable -> {
                    val geodbTable = (featureTable as GeodatabaseFeatureTable)
                    val objectIdFieldName = geodbTable.objectIdField

                    // Extract objectId from Feature
                    val objectIdValue = feature.attributes[objectIdFieldName]?.toString()
                    val newFeatureItem = feature.convertToFeatureItem(featureTable, objectIdValue)
                    info("Feature created successfully in GeodatabaseFeatureTable for layer ${geodbTable.tableName}" +
                            "  with objectId: $objectIdValue",
                    )
                    continuation.resumeWith(Result.success(DataResult(newFeatureItem)))
                }

                // Unsupported FeatureTable type
                else -> {
                    DataResult<FeatureItem>().apply {
                        error("GIS_FEATURE_DETAIL_FAILED_TO_CREATE_NEW_FEATURE", "Unsupported FeatureTable type.")
                    }.also { continuation.resumeWith(Result.success(it)) }
                }
            }
        }catch (e: Exception) {
            errorLog("Error adding feature", e)
            // get wraps the runtime failure, so the error code is carried by the cause and not by
            // e.
            val cause = e.cause
            if (cause is ArcGISRuntimeException) {
                // Two runtime codes get their own keys, each with the exception's additional
                // message or an empty string. Any other code, any other cause type or no cause
                // falls through to the generic update-failure key.
                if (cause.errorCode == 8005) {
                    DataResult<FeatureItem>().apply {
                        error("GIS_FEATURE_DETAILFAILED_LICENSE_EXCEPTION", cause.additionalMessage ?: "")
                    }.also { continuation.resumeWith(Result.success(it)) }
                    return
                }
                if (cause.errorCode == 3076) {
                    DataResult<FeatureItem>().apply {
                        error("GIS_FEATURE_DETAIL_FAILED_TO_CREATE_FEATURE_GEOMETRY_EXCEPTION", cause.additionalMessage ?: "")
                    }.also { continuation.resumeWith(Result.success(it)) }
                    return
                }
            }

            DataResult<FeatureItem>().apply {
                error("GIS_FEATURE_DETAIL_FAILED_TO_UPDATE_FEATURE")
            }.also { continuation.resumeWith(Result.success(it)) }
        }


    }

}
