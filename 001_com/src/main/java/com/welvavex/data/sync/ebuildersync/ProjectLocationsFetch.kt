/*
 * Runs the GIS location lookup inside tryCallApi and returns whatever that wrapper gives back.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.tryCallApi

internal suspend fun EBuilderProjectRepository.fetchProjectLocations(applicationId: String) =
    tryCallApi { fetchGisLocations(applicationId) }
