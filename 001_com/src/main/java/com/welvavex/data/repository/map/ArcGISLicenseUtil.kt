package com.welvavex.data.repository.map

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment
import com.esri.arcgisruntime.LicenseInfo
import com.esri.arcgisruntime.LicenseStatus
import com.esri.arcgisruntime.portal.Portal
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.oauth.mapAuthConfig
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import unnamed.tokenStoreForMap

/**
 * Utility object responsible for managing ArcGIS runtime license availability and resolution.
 *
 * This class determines whether a named user license can be obtained for use with ArcGIS Online portal services or a lite plan can be used if there is no licensed account available.
 */
object ArcGISLicenseUtil : KoinComponent {

    private val credentialService: CredentialsServiceInterface by inject()
    private var portalLicenseAppliedUrl: String? = null
    private var licenseApplied: Boolean = false

    // Once any portal license has been applied, the app must be closed and open to revert to lite
    private var hasPortalLicenseEverBeenApplied: Boolean = false
        set(value) {
            // The setter ignores false, so this flag only moves from false to true, and
            // resetLicense does not clear it.
            if (value) {
                field = true
            }
        }

    /**
     * Creates a [Portal] instance using the provided portal URL and applies the license for it.
     *
     * @param portalUrl The URL of the portal, or null or empty to use the default map auth base URL.
     * @return The created [Portal] instance.
     */
    fun createPortal(portalUrl: String?): Portal {
        val tokenCredential = credentialService.tokenStoreForMap()

        val accessToken = tokenCredential?.accessToken

        // With an explicit URL, login is required only when a non-empty map access token exists.
        // With no URL, the default map auth base URL always requires login.
        val portal = if (!portalUrl.isNullOrEmpty()) {
            if (accessToken.isNullOrEmpty()) {
                Portal(portalUrl, false)
            } else {
                Portal(portalUrl, true)
            }
        } else {
            Portal(mapAuthConfig.getMapAuthBaseUrl(), true)
        }

        // The license step runs before the portal is returned, so callers get a portal whose
        // license has already been resolved.
        applyLicense(portal)
        return portal
    }

    /**
     * Applies the appropriate ArcGIS license based on the provided portal.
     *
     * If a portal is provided and the license still needs to be applied:
     * - Attempts to fetch license info from the portal.
     * - If successful, applies the named user license and stores it for offline use.
     * - If fetching fails, falls back to the stored offline license.
     *
     * If no license has been applied afterwards, attempts to apply a lite license.
     */
    fun applyLicense(portal: Portal? = null) {
        info("ArcGIS License: applyLicense. licenseApplied: $licenseApplied portal $portal ${portal?.uri} ${portal?.user} ${portal?.isLoginRequired}.")
        // Proceeds when no license is held yet, or when a login-required portal has a different
        // URI from the one recorded in portalLicenseAppliedUrl.
        if ((portal != null && portalLicenseAppliedUrl != portal.uri && portal.isLoginRequired) || !licenseApplied) {
            if (portal != null) {
                try {
                    // get() blocks the calling thread until the fetch completes. Fetch and set
                    // failures both surface as exceptions and reach the offline fallback below.
                    val licenseInfo = portal.fetchLicenseInfoAsync().get()
                    val result = ArcGISRuntimeEnvironment.setLicense(licenseInfo)

                    if (result.licenseStatus == LicenseStatus.VALID) {
                        licenseApplied = true
                        hasPortalLicenseEverBeenApplied = true
                        // The valid license JSON is stored so that applyOfflineLicense can reuse
                        // it when the portal cannot be reached.
                        credentialService.arcgisUserLicense = licenseInfo.toJson()
                    } else {
                        // A non-valid status does not try the stored license. Only the lite check
                        // below still runs.
                        errorLog("Error setting the portal license key ${result.licenseStatus}")
                    }
                } catch (e: Exception) {
                    errorLog("Error fetching the portal license info", e)
                    applyOfflineLicense()
                }
            }
        }

        if (!licenseApplied) {
            info("Unable to apply a portal named user license. Applying the Lite license.")
            applyLiteLicense()
        }

        logLicense()
    }

    /**
     * Forces the next applyLicense call to fetch again. Lite stays blocked if a named user license
     * was ever applied, because that flag is not reset here.
     */
    fun resetLicense() {
        licenseApplied = false
        portalLicenseAppliedUrl = null
    }

    private fun applyOfflineLicense() {
        try {
            val json = credentialService.arcgisUserLicense
            // A null or empty stored license skips straight to the lite fallback.
            if (!json.isNullOrEmpty()) {
                val licenseInfo = LicenseInfo.fromJson(json)
                val result = ArcGISRuntimeEnvironment.setLicense(licenseInfo)
                if (result.licenseStatus == LicenseStatus.VALID) {
                    hasPortalLicenseEverBeenApplied = true
                    licenseApplied = true
                } else {
                    errorLog("Error setting the offline license key ${result.licenseStatus}")
                }
            }
        } catch (e: Exception) {
            errorLog("Error fetching the offline license info", e)
        }

        if (!licenseApplied) {
            info("Unable to apply the offline license. Applying the Lite license.")
            applyLiteLicense()
        }
        logLicense()
    }

    /**
     * Attempts to apply a lite fallback ArcGIS license if no portal or offline license was successfully applied.
     *
     * Once the named user license has been applied, the app must be closed and open to revert to the lite fallback license
     */
    private fun applyLiteLicense() {
        info("ArcGIS License: applyLiteLicense.")
        // After any portal or offline license has been set, lite is never applied, and
        // licenseApplied is left unchanged.
        if (hasPortalLicenseEverBeenApplied) {
            info("ArcGIS License: applyLiteLicense. Not applying lite license as portal license has been applied before. ArcGIS SDK doesn't allow us to revert to Lite license after applying a portal license.")
            /*
                Once the named user license has been applied the app must be closed and opened again to revert to the lite license.
             */
            return
        }

        // Clears the recorded portal URI, so a later login-required portal is treated as different
        // and fetched again.
        portalLicenseAppliedUrl = null

        val licenseKey =
            "YOUR_ARCGIS_RUNTIME_LITE_LICENSE_KEY" // Lite license key
        val result = ArcGISRuntimeEnvironment.setLicense(licenseKey)
        if (result.licenseStatus == LicenseStatus.VALID) {
            licenseApplied = true
        } else {
            errorLog("Error setting the Lite license key ${result.licenseStatus ?: ""}")
        }
    }

    /**
     * Logs the current ArcGIS license level and status.
     */
    private fun logLicense() {
        val license = ArcGISRuntimeEnvironment.getLicense()
        info("ArcGIS Runtime License Level: ${license.licenseLevel.name}")
        info("ArcGIS Runtime License Status: ${license.licenseStatus.name}")
    }
}
