// Stand-in for ArcGISRuntimeException of the ArcGIS Runtime map engine
// (com.esri.arcgisruntime), which is not served: an engine error with its code.
package com.esri.arcgisruntime

/**
 * No error domain here, unlike the engine's class.
 */
open class ArcGISRuntimeException @JvmOverloads constructor(
    val errorCode: Int,
    message: String?,
    val additionalMessage: String? = null,
    cause: Throwable? = null
) : RuntimeException(message, cause)
