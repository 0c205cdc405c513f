// Stand-in for the licence handling of the ArcGIS Runtime map engine (com.esri.arcgisruntime:
// ArcGISRuntimeEnvironment, License, LicenseInfo, LicenseResult, LicenseStatus, LicenseLevel),
// which is not served. The stand-in grants no licence: every licence set is refused as
// INVALID, and the licence in force stays the unlicensed developer level.
package com.esri.arcgisruntime

enum class LicenseStatus { INVALID, EXPIRED, LOGIN_REQUIRED, VALID }

enum class LicenseLevel { DEVELOPER, LITE, BASIC, STANDARD, ADVANCED }

class License internal constructor(val licenseLevel: LicenseLevel, val licenseStatus: LicenseStatus)

class LicenseResult internal constructor(val licenseStatus: LicenseStatus)

/** A named user licence as a portal hands it out, kept as its JSON text. */
class LicenseInfo private constructor(private val json: String) {
    fun toJson(): String = json

    companion object {
        @JvmStatic
        fun fromJson(json: String): LicenseInfo = LicenseInfo(json)
    }
}

object ArcGISRuntimeEnvironment {
    private val unlicensed = License(LicenseLevel.DEVELOPER, LicenseStatus.INVALID)

    @JvmStatic
    fun setLicense(licenseInfo: LicenseInfo): LicenseResult = LicenseResult(LicenseStatus.INVALID)

    @JvmStatic
    fun setLicense(licenseKey: String): LicenseResult = LicenseResult(LicenseStatus.INVALID)

    @JvmStatic
    fun getLicense(): License = unlicensed
}
