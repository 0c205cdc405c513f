/*
 * Carries one feature layer definition row, where every field is nullable except minscale and
 * maxscale, which are non-null Doubles.
 */
package tables.map

data class FeatureLayerDefinition(
    val featurelayerurl: String?,
    val name: String?,
    val geometrytype: String?,
    val renderer: String?,
    val displayfieldname: String?,
    val minscale: Double,
    val maxscale: Double,
    val allowattachments: Long?,
    val defaultsubtypecode: String?,
    val subtypefield: String?,
    val subtypes: String?,
    val webmapid: String?,
)
