/*
 * Ktorfit interface that fetches organisations matching a name from a directory endpoint.
 */
package com.welvavex.unity.api.util

import com.welvavex.unity.api.model.Organisation
import de.jensklingenberg.ktorfit.http.GET
import de.jensklingenberg.ktorfit.http.Path

@Suppress("EXTERNAL_DECLARATION_CANNOT_BE_ANNOTATED")
interface DirectoryApi {
    /**
     * With url left empty, the relative path starts at organizations, and instance fills the name
     * query value.
     */
    @GET("{url}organizations?name={instance}")
    suspend fun getOrganisation(
        @Path("url") url: String = "",
        @Path("instance") instance: String,
    ): List<Organisation>
}
