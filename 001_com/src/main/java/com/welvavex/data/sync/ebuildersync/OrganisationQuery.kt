/*
 * Exposes globalDataRepository's organisation query directly on the project repository.
 */
package com.welvavex.data.sync.ebuildersync

internal suspend fun EBuilderProjectRepository.queryOrganisation() = globalDataRepository.queryOrganisation()
