package com.welvavex.data.repository.domainitem

/**
 * Parsing help for a form's display attribute expression, e.g. `$feature.name + " - " + $feature.id`.
 */
object DisplayFieldParser {
    /** A '+' followed by an even number of double quotes, so it is not inside a quoted literal. */
    val matchPlusNotInQuotes = Regex("\\+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")
}
