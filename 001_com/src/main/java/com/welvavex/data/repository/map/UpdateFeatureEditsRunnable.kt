/*
 * Runs once an apply-edits future has finished, then resumes the suspended caller with a
 * UnitResult. The result is an error if reading the future throws, or if the first edit result of
 * any table completed with errors; otherwise it is an empty success.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.FeatureTableEditResult
import com.welvavex.kmp.core.UnitResult
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UpdateFeatureEditsRunnable(
    private val result: ListenableFuture<List<FeatureTableEditResult>>,
    private val continuation: Continuation<UnitResult>,
    private val featureId: String
) : Runnable {

    override fun run() {
        info("finish updating feature service geodb")
        // A failed edit is logged and makes the returned result an error.
        val editResult = try {
            // get() throws when applyEdits itself failed, and that is reported the same way as a
            // failed edit.
            result.get() as List<FeatureTableEditResult>
        } catch (e: Exception) {
            errorLog("Error applying edits for feature $featureId", e)
            continuation.resume(UnitResult().apply { error("GIS_FEATURE_DETAIL_FAILED_TO_UPDATE_FEATURE") })
            return
        }
        // Only the first edit of each table is checked, and tables whose edit list is null or
        // empty are skipped.
        for (elememt in editResult) {
            val featureEditResult = elememt.editResult
            if (featureEditResult != null) {
                if (featureEditResult.size > 0) {
                    if (featureEditResult[0].hasCompletedWithErrors()) {
                        errorLog("error with updating feature $featureId--${featureEditResult[0].error}")
                        continuation.resume(UnitResult().apply { error("GIS_FEATURE_DETAIL_FAILED_TO_UPDATE_FEATURE") })
                        // Returning stops at the first failing table so the continuation is not
                        // resumed again by the success line below.
                        return
                    }
                }

            }

        }
        continuation.resume(UnitResult())

    }
}
