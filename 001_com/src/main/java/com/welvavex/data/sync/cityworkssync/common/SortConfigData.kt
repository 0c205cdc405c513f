/*
 * Serializable holder for the list of SortOption entries offered for sorting.
 */
package com.welvavex.data.sync.cityworkssync.common

import com.welvavex.data.repository.domainitem.SortOption
import kotlinx.serialization.Serializable

@Serializable
data class SortConfigData(val sortableAttributes:List<SortOption>)
