// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// preference requests.

package com.welvavex.kmp.pelnetix.api.models.preferences

import kotlinx.serialization.Serializable

@Serializable
class GlobalPreferencesApiRequest
