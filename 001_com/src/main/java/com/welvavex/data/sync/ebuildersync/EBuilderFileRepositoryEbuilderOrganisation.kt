/*
 * Reads the organisation from globalDataRepository; the result may be null.
 */
package com.welvavex.data.sync.ebuildersync

import tables.Organisation

private suspend fun EBuilderFileRepository.ebuilderOrganisation(): Organisation? = globalDataRepository.queryOrganisation()
