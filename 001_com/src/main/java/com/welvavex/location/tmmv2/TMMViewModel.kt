/*
 * Stores the data of an initialization result as the config of the injected TMMClient.
 */
package com.welvavex.location.tmmv2

import com.welvavex.kmp.core.DataResult
import moe.tlaster.precompose.viewmodel.ViewModel

class TMMViewModel(private val tmmClient: TMMClient) : ViewModel() {

    fun onInitializeResult(result: DataResult<TMMConfig>) {
        // Each call replaces the config the client held before.
        this.tmmClient.config = result.data
    }
}
