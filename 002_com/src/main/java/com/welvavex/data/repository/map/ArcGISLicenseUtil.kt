/*
 * Chooses and applies the ArcGIS Runtime license for the process, trying a portal named-user
 * license first, then the license last stored by the credentials service, then the Lite license.
 * createPortal builds a portal from the login state and passes it to applyLicense. applyLicense
 * falls back to applyOfflineLicense when fetching fails, and to applyLiteLicense when nothing
 * valid was set. The flags below are shared by all of these calls, and resetLicense clears the
 * applied state so the next applyLicense tries again.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment
import com.esri.arcgisruntime.LicenseInfo
import com.esri.arcgisruntime.LicenseStatus
import com.esri.arcgisruntime.portal.Portal
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.oauth.getMapAuthConfig
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import unnamed.tokenStoreForMap

object ArcGISLicenseUtil : KoinComponent {

    private val credentialService : CredentialsServiceInterface by inject()
    /**
     * Set by any VALID result; while true, applyLicense with no portal, or with a portal that does
     * not require login, only logs.
     */
    private var licenseApplied = false
    /**
     * Only ever moves to true and resetLicense leaves it alone, so once a portal or stored license
     * was valid, the Lite license is never applied again in this process.
     */
    private var hasPortalLicenseEverBeenApplied = false
    private var portalLicenseAppliedUrl: String? = null
    private const val liteLicenseString = "YOUR_ARCGIS_LITE_LICENSE_KEY"

    private fun setHasPortalLicenseEverBeenApplied(applied: Boolean) {
        if (applied) {
            hasPortalLicenseEverBeenApplied = applied
        }
    }

    fun createPortal(portalUrl: String?): Portal {
        // Use the access token of the currently logged in user to get the arcgis user license.
        // If the user isn't logged in, there's no access token. Create a portal in anonymous mode.
        val accessToken = tokenStoreForMap(credentialService)?.accessToken

        var portal: Portal

        if (!portalUrl.isNullOrEmpty()) {
            // With an explicit URL, login is required only when a user access token exists, so a
            // logged-out user gets an anonymous portal; without a URL the configured map auth base
            // URL is used and always requires login.
            portal = if (accessToken.isNullOrEmpty())
                Portal(portalUrl, false)
            else
                Portal(portalUrl, true)
        } else {
            portal = Portal(getMapAuthConfig().getMapAuthBaseUrl(), true)
        }

        applyLicense(portal)

        return portal
    }

    fun applyLicense(portal: Portal? = null) {
        info("ArcGIS License: applyLicense. licenseApplied: $licenseApplied portal $portal ${portal?.uri} ${portal?.user} ${portal?.isLoginRequired}.")
        if ((portal != null && portalLicenseAppliedUrl != portal.uri && portal.isLoginRequired) || !licenseApplied) {
            portal?.let { portal ->
                try {
                    // Blocks the calling thread until the portal returns its license info; a
                    // failure here or in setLicense goes to the catch below.
                    val portalLicense = portal.fetchLicenseInfoAsync().get()
                    val licenseResult = ArcGISRuntimeEnvironment.setLicense(portalLicense)
                    // Check if a named user license has been returned.
                    if (licenseResult.licenseStatus === LicenseStatus.VALID) {
                        licenseApplied = true
                        setHasPortalLicenseEverBeenApplied(true)
                        // Store the portal license so that we can revert back to it in offline mode.
                        credentialService.setArcgisUserLicense(portalLicense.toJson())
                    } else
                        errorLog("Error setting the portal license key " + licenseResult.licenseStatus)
                } catch (ex: Exception) {
                    errorLog("Error fetching the portal license info", ex)
                    // Fall back to the stored license.
                    applyOfflineLicense()
                }
            }
        }

        // If still not applied to Portal, apply the lite license.
        if (!licenseApplied) {
            info("Unable to apply a portal named user license. Applying the Lite license.")
            applyLiteLicense()
        }

        logLicense()
    }

    fun resetLicense() {
        licenseApplied = false
        portalLicenseAppliedUrl = null
    }

    private fun applyOfflineLicense() {
        try {
            val offlineLicense = credentialService.getArcgisUserLicense()
            if (!offlineLicense.isNullOrEmpty()) {
                val licenseInfo = LicenseInfo.fromJson(offlineLicense)
                val licenseResult = ArcGISRuntimeEnvironment.setLicense(licenseInfo)

                if (licenseResult.licenseStatus === LicenseStatus.VALID) {
                    setHasPortalLicenseEverBeenApplied(true)
                    licenseApplied = true
                } else
                    errorLog( "Error setting the offline license key " + licenseResult.licenseStatus)
            }
        } catch (ex: java.lang.Exception) {
            errorLog("Error fetching the offline license info", ex)
        }
        // Reached whether the stored license was missing, invalid or unreadable; afterwards
        // applyLicense re-checks licenseApplied and may try the Lite license again.
        if(!licenseApplied) {
            info("Unable to apply the offline license. Applying the Lite license.")
            applyLiteLicense()
        }

        logLicense()
    }

    private fun applyLiteLicense() {
        info("ArcGIS License: applyLiteLicense.")
        // Returning here leaves licenseApplied false and the runtime license unchanged.
        if(hasPortalLicenseEverBeenApplied) {
            info("ArcGIS License: applyLiteLicense. Not applying lite license as portal license has been applied before. ArcGIS SDK doesn't allow us to revert to Lite license after applying a portal license.")
            return
        }
        portalLicenseAppliedUrl = null
        val licenseResult = ArcGISRuntimeEnvironment.setLicense(liteLicenseString)
        if (licenseResult.licenseStatus === LicenseStatus.VALID) {
            licenseApplied = true
        } else {
            errorLog("Error setting the Lite license key " + (licenseResult?.licenseStatus ?: ""))
        }
    }

    private fun logLicense() {
        // Reads back whatever license the runtime currently holds, which can be one set by an
        // earlier call if the latest attempt failed.
        val license = ArcGISRuntimeEnvironment.getLicense()
        info("ArcGIS Runtime License Level: " + license.licenseLevel.name)
        info("ArcGIS Runtime License Status: " + license.licenseStatus.name)
    }
}
