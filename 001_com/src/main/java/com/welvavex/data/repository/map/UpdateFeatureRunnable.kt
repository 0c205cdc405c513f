/*
 * Waits on a feature update future and resumes the suspended caller with an empty UnitResult on
 * success. On failure it logs the feature id and resumes with the license key when the wrapped
 * cause is a runtime exception with code 8005, otherwise with the generic update-failure key.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.welvavex.kmp.core.UnitResult
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UpdateFeatureRunnable(
    private val listenableFuture: ListenableFuture<Void>,
    private val continuation: Continuation<UnitResult>,
    private val featureId: String
) : Runnable {

    override fun run() {
        try {
            listenableFuture.get()
            info("finish updating feature")
            continuation.resume(UnitResult())
        } catch (e: Exception) {
            errorLog("Error updating feature $featureId", e)
            // get() wraps the underlying failure, so the error code is read from the cause rather
            // than from e itself.
            val cause = e.cause
            if (cause is ArcGISRuntimeException) {
                if (cause.errorCode == 8005) {
                    UnitResult().apply {
                        error(
                            "GIS_FEATURE_DETAILFAILED_LICENSE_EXCEPTION",
                            cause.additionalMessage ?: ""
                        )
                        continuation.resume(this)
                    }
                    // Without this return, the generic error below would resume the same
                    // continuation a second time.
                    return
                }
            }

            UnitResult().apply {

                error(
                    "GIS_FEATURE_DETAIL_FAILED_TO_UPDATE_FEATURE",
                )
                continuation.resume(this)
            }


        }
    }
}
