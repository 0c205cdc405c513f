package com.welvavex.location.tmmv2

import androidx.compose.runtime.Composable
import com.welvavex.kmp.core.DataResult

/**
 * Callers must not wait on the callback on desktop, because no TMMConfig ever arrives.
 */
@Composable
actual fun TMMComposable(
    applicationId: String,
    onTmmInitializeResult: (DataResult<TMMConfig>) -> Unit,
) {
    // Does nothing on desktop; onTmmInitializeResult is never invoked.
}
